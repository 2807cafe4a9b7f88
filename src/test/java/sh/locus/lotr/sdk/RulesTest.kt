/*
 * Tests the location fix filter of the running tracking service, the key, type and URL helpers,
 * and how a database file's state is detected. The filter test pushes fixes straight into the
 * subscriber's subject, then compares the timestamps published as accepted and the rows queued.
 */
package sh.locus.lotr.sdk

import android.location.LocationManager
import app.db.BulkUpdateTypes
import app.db.EncryptionStateChecker
import app.db.EncryptionStateChecker.EncryptionState
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sh.locus.lotr.model.BulkUpdateType
import sh.locus.lotr.model.Location
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.location.LocationSubscriberService

class RulesTest : SdkTestBase() {
    /** 0.00045 degrees of latitude are about 50 m. */
    private fun fix(metresNorth: Int, accuracy: Double, timestamp: Long) =
        Location().lat(10.0 + metresNorth * 0.000009).lng(10.0).accuracy(accuracy).timestamp(timestamp)
            .provider("gps").speed(0f).direction(0f).gpsEnabled(true)

    @Test
    fun fixFilterKeepsFirstBetterFarOrLateFixes() {
        initUser()
        // the service alone, so the fixes' only reader is the subscriber
        val service = Robolectric.buildService(LocationSubscriberService::class.java).create().startCommand(0, 1)
        // This is the subject the subscriber reads, so pushing into it skips the real location
        // providers.
        val fixes = service.get().googleSubscriber.get().updateSubject
        // Fixes are pushed only once the subscriber is listening.
        awaitUntil("subscriber started") { fixes.hasObservers() }
        // A copy-on-write list, since the subscriber callback may run on a different thread from
        // the assertions.
        val accepted = CopyOnWriteArrayList<Long>()
        sdk.publishers.locationUpdates.subscribe { accepted += it.timestamp }

        val t = System.currentTimeMillis() - 200_000
        // 400 s ago is past the five-minute limit, while t at 200 s ago is within it.
        val stale = System.currentTimeMillis() - 400_000
        listOf(
            fix(0, 20.0, t), // first fix
            fix(0, 13.0, t + 1_000), // accuracy below 70 % of 20
            fix(500, 20.0, t + 3_000), // within minTimeGap (5 s)
            fix(50, 20.0, t + 31_000), // 50 m in 30 s: neither minChange nor maxTimeGap
            fix(150, 20.0, t + 41_000), // 150 m
            fix(150, 20.0, t + 101_000), // 60 s later, not moved
            fix(150, 5.0, stale) // better, but older than 5 minutes: kept, not queued
        ).forEach { fixes.onNext(it) }

        awaitUntil("stale fix kept") { sdk.preferencesManager.getLastKnownLocation()?.timestamp == stale }
        // Four of the seven fixes are accepted: the first, the more accurate one, the 150 m move
        // and the one 60 s later.
        assertEquals(listOf(t, t + 1_000, t + 41_000, t + 101_000), accepted)
        // There is one pending row per accepted fix; the stale fix was stored as the last known
        // location but not queued.
        assertEquals(4, offMain { sdk.asyncUpdateDao.getPending() }.size)
        service.destroy()
        // Destroying the service leaves no GPS location request registered.
        assertEquals(emptyList<Any>(), shadowOf(app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER))
    }

    @Test
    fun keysTypesAndUrlTemplates() {
        assertEquals("c1/t9", AsyncUpdateDao.buildKey("c1", "t9", 1))
        // A type 1 key is client/id, and type 2 adds a tour segment.
        assertEquals("c1/tour/t9", AsyncUpdateDao.buildKey("c1", "t9", 2))
        assertEquals(BulkUpdateType.CHECKLIST_UPDATE, BulkUpdateTypes.fromCode(12))
        assertNull(BulkUpdateTypes.fromCode(4))
        // Codes 4 and 10, the file uploads, have no bulk update type.
        assertNull(BulkUpdateTypes.fromCode(10))
        // Only the first two of the three placeholders are filled, with the task id and then the
        // file name.
        assertEquals("x/t1/a.jpg/{{PLACEHOLDER}}", ApiConfig.fillTaskPodUrl("x/{{PLACEHOLDER}}/{{PLACEHOLDER}}/{{PLACEHOLDER}}", "t1", "a.jpg"))
        assertEquals("127.0.0.1", ApiConfig.extractHost(ApiConfig.getApiBaseUrl()))
    }

    @Test
    fun databaseFileStateIsReadFromItsHeader() {
        assertEquals(EncryptionState.DOES_NOT_EXIST, EncryptionStateChecker.getDatabaseState(app, "lotr-sdk-db"))
        initUser()
        // The count call opens the database, which creates the file.
        offMain { LocusLotrSdk.getAsyncUpdateTotalCount() }
        assertEquals(EncryptionState.UNENCRYPTED, EncryptionStateChecker.getDatabaseState(app, "lotr-sdk-db"))

        app.getDatabasePath("other-db").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(64) { (it * 7 + 3).toByte() })
        // A file of other bytes, not a plain SQLite file, is reported as ENCRYPTED.
        assertEquals(EncryptionState.ENCRYPTED, EncryptionStateChecker.getDatabaseState(app, "other-db"))
    }
}
