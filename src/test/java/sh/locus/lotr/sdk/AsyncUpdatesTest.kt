/*
 * Tests the queue of pending updates against the test server, from insertion to upload. A
 * committed batch goes out as one bulk upload, file uploads go out as multipart requests, and a
 * missing file is dropped with a sync error. Further tests cover counts on the main thread,
 * batches of 100, a failed upload that keeps its rows, an interrupted sync, the WorkManager job,
 * logout and clearAllData. Uploads run off the test thread, so each test waits with awaitUntil on
 * the row count or on the server's records, filtered by its own user id.
 */
package sh.locus.lotr.sdk

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.db.PendingUpdate
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import sh.locus.lotr.model.ChecklistUpdateRequest
import sh.locus.lotr.model.TaskStatusRequest
import sh.locus.lotr.model.UpdateLineItemTransactionRequest
import sh.locus.lotr.model.VisitStatusRequest
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.NotAllowedOnMainThreadException

class AsyncUpdatesTest : SdkTestBase() {
    /**
     * Base URL of the client's API; the expected URLs below are built from it.
     */
    private val api get() = "$baseUrl/v1/client/$CLIENT"

    private fun count() = offMain { sdk.asyncUpdateDao.count() }

    /**
     * Inserts rows straight through the DAO, bypassing the SDK's add methods. Row n gets the URL
     * .../task/tn/status, no entityId and an empty JSON object, so queueRows(3) adds t0, t1 and
     * t2.
     */
    private fun queueRows(rows: Int, type: Int = 1) =
        offMain { sdk.asyncUpdateDao.insertAll(List(rows) { PendingUpdate(type, "$api/task/t$it/status", null, "{}") }) }

    /**
     * Writes the three bytes 1, 2, 3 to a per-user cache file and returns its path; the uploads
     * are later compared with these bytes.
     */
    private fun photo(): String = File(app.cacheDir, "photo-$userId.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }.path

    private class Logout : LogoutStatusListener {
        /**
         * Stays null until the logout finishes, which the tests poll for. It then holds true for
         * success and false for failure.
         */
        var result: Boolean? = null

        override fun onSuccess() {
            result = true
        }

        override fun onFailure() {
            result = false
        }
    }

    @Test
    fun committedBatchIsStoredAndSyncedAsOneBulkUpload() {
        initUser()
        val task = "task-$userId"
        val bulks = server.bulkRequests
        // The expected list below follows the order of these six calls.
        LocusLotrSdk.beginAsyncUpdateInsertion()
            .addTaskStatusUpdate(TaskStatusUpdateParams(task, TaskStatusRequest.StatusEnum.COMPLETED, mapOf("sign" to "ok")))
            .addVisitStatusUpdate(VisitStatusUpdateParams(task, "v1", VisitStatusRequest.StatusEnum.COMPLETED, null))
            .addVisitTransactionEndUpdate(task, "v1")
            .addLineItemTransaction(LineItemTransactionParams(task, "v1", UpdateLineItemTransactionRequest()))
            .addTourStatusUpdate(TourStatusUpdateParams("tour-$userId", "v2", VisitStatusRequest.StatusEnum.COMPLETED, null))
            .addEventChecklist(ChecklistUpdateRequest.TriggerTypeEnum.SLA_BREACH, EventChecklistParams(task, "v1", null))
            .commit()

        awaitUntil("bulk upload") { server.bulkRequests > bulks }
        // Keeps only the updates whose URL holds this test's user id, since the task and tour ids
        // here are built from it.
        val sent = server.bulkUpdates.filter { it["url"].toString().contains("$userId/") }
        assertEquals(
            listOf(
                "TASK_STATUS" to "$api/task/$task/status",
                "VISIT_STATUS" to "$api/task/$task/visit/v1/status",
                "TRANSACTION_END" to "$api/task/$task/visit/v1/transaction-end",
                "LINE_ITEM_TRANSACTION" to "$api/task/$task/visit/v1/lineitemtransaction",
                "TOUR_VISIT_STATUS" to "$api/tour/tour-$userId/visit/v2/status",
                "CHECKLIST_UPDATE" to "$api/task/$task/visit/v1/checklist"
            ),
            sent.map { it["updateType"] to it["url"] }
        )
        assertTrue(sent[0]["payload"].toString().contains("\"sign\":\"ok\""))
        // Exactly one more bulk request was made, so all six rows went up together.
        assertEquals(bulks + 1, server.bulkRequests)
        awaitUntil("rows deleted") { count() == 0 }
    }

    @Test
    fun fileUploadIsQueuedCountedAndSentAsMultipart() {
        initUser()
        val task = "task-$userId"
        // With a null template, the task upload URL is built from the API base, the task id and
        // the file name.
        assertEquals("$api/task/$task/file/proof.jpg", LocusLotrSdk.addTaskFileUpload(task, "proof.jpg", photo(), null))
        // The template's two placeholders take the tour id and then the file name, giving
        // .../r1/map.jpg.
        val tourUrl = LocusLotrSdk.addTourFileUpload("r1", "map.jpg", photo(), "https://files.test/{{PLACEHOLDER}}/{{PLACEHOLDER}}")
        assertEquals("https://files.test/r1/map.jpg", tourUrl)
        awaitUntil("rows queued") { count() == 2 }
        // Counting by task finds only the task file row, while the file upload total counts both
        // the task and the tour upload, 2.
        assertEquals(1, offMain { LocusLotrSdk.getAsyncUpdateCountByTask(task) })
        assertEquals(2, offMain { LocusLotrSdk.getTaskFileUploadTotalCount() })
        assertEquals(2, offMain { LocusLotrSdk.getAsyncUpdateTotalCount() })

        LocusLotrSdk.forceSyncData()
        awaitUntil("files uploaded") { count() == 0 }
        val files = server.fileUploads.filter { it.entityId == task || it.clientId == CLIENT && it.entityId == "r1" }
        // Sorted by kind so the check doesn't depend on which upload finished first.
        assertEquals(listOf("task" to "proof.jpg", "tour" to "map.jpg"), files.map { it.kind to it.fileName }.sortedBy { it.first })
        assertTrue(files.all { it.bytes.contentEquals(byteArrayOf(1, 2, 3)) })
        val fileRequest = server.requests.last { it.path.endsWith("/task/$task/file/proof.jpg") }
        // The file request is sent as multipart without gzip, while the next line shows that every
        // request under this user's path was gzip-encoded.
        assertNull(fileRequest.contentEncoding)
        assertTrue(fileRequest.contentType!!.startsWith("multipart/form-data"))
        assertTrue(server.requests.filter { it.path.contains("/user/$userId/") }.all { it.contentEncoding == "gzip" })
    }

    @Test
    fun missingLocalFileIsDroppedWithSyncError() {
        initUser()
        val errors = mutableListOf<LotrSdkError>()
        sdk.publishers.errors.subscribe { errors += it }
        LocusLotrSdk.addTaskFileUpload("task-$userId", "gone.jpg", File(app.cacheDir, "gone.jpg").path, null)
        awaitUntil("row queued") { count() == 1 }
        LocusLotrSdk.forceSyncData()
        // The row is removed rather than kept for a retry, and exactly one SYNC_ERROR is
        // published.
        awaitUntil("row dropped") { count() == 0 }
        assertEquals(LotrSdkError.Code.SYNC_ERROR, errors.single().code)
        assertTrue(server.fileUploads.none { it.entityId == "task-$userId" })
    }

    @Test
    fun countsAreRefusedOnTheMainThread() {
        initUser()
        // Each count is called straight from the test thread, which these methods treat as the
        // main thread, and must throw before returning.
        listOf<() -> Int>(
            { LocusLotrSdk.getAsyncUpdateTotalCount() },
            { LocusLotrSdk.getAsyncUpdateCountByTask("t1") },
            { LocusLotrSdk.getTaskFileUploadTotalCount() }
        ).forEach {
            try {
                it()
                fail("expected NotAllowedOnMainThreadException")
            } catch (expected: NotAllowedOnMainThreadException) {
            }
        }
    }

    @Test
    fun syncSendsBatchesOfHundredAndKeepsRowsOfAFailedUpload() {
        initUser()
        // 250 rows split into bulk uploads of 100, 100 and 50.
        queueRows(250)
        server.failNextBulk = 1
        val failed = server.failedBulkRequests
        LocusLotrSdk.forceSyncData()
        awaitUntil("failed upload") { server.failedBulkRequests > failed }
        // Right after the failed upload, all 250 rows are still stored.
        assertEquals(250, count())

        val bulks = server.bulkRequests
        LocusLotrSdk.forceSyncData()
        awaitUntil("rows sent") { count() == 0 }
        assertEquals(bulks + 3, server.bulkRequests)
    }

    @Test
    fun interruptedSyncLeavesTheNextSyncFree() {
        initUser()
        queueRows(100)
        // interrupted as a disposed sync observable is, while it maps the rows
        val sync = Thread { runCatching { sdk.syncWorkManager.uploadPendingFiles(CLIENT, userId) } }.apply { start() }
        // Polls the thread's stack so the interrupt lands while the thread is inside
        // uploadBulkUpdates.
        awaitUntil("mapping") { sync.stackTrace.any { it.methodName == "uploadBulkUpdates" } }
        sync.interrupt()
        sync.join()
        LocusLotrSdk.forceSyncData()
        // The later sync still empties the table, so the interrupted one left nothing that blocks
        // it.
        awaitUntil("rows sent") { count() == 0 }
    }

    @Test
    fun syncWorkerUploadsTheVerifiedLocation() {
        initUser()
        restartSdk()
        LocusLotrSdk.setContext(app, user())
        LocusLotrSdk.sendLocationAsVerified(LocusLocation(1.5, 2.5, 4.0, "gps", System.currentTimeMillis(), 0f, 0f, true))
        awaitUntil("row queued") { count() == 1 }

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sh.locus.lotr.sdk.sync.SyncWork").get().single()
        // The test driver marks the unique work's delay and constraints as met, so the worker runs
        // now instead of waiting.
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            setInitialDelayMet(work.id)
            setAllConstraintsMet(work.id)
        }
        awaitUntil("upload") { count() == 0 }
        val sent = server.bulkUpdates.last { it["url"] == "$api/user/$userId/location" }
        assertEquals("LOCATION", sent["updateType"])
        // The location row goes up as a LOCATION bulk update whose payload keeps the verified
        // flag.
        assertTrue(sent["payload"].toString().contains("\"valid\":true"))
    }

    @Test
    fun logoutSyncsPostsBusyAndClearsTheSession() {
        initUser()
        val listener = Logout()
        LocusLotrSdk.logout(false, listener)
        awaitUntil("logout") { listener.result != null }
        assertEquals(true, listener.result)
        // The last status posted for this user is BUSY_LOGGED_OUT, and the stored user is gone
        // afterwards.
        assertEquals("BUSY_LOGGED_OUT", server.statusUpdates.last { it.userId == userId }.status)
        assertEquals(LocusLotrSdkState.NOT_INITIALIZED, LocusLotrSdk.getSdkState())
        assertNull(sdk.preferencesManager.getUser())
    }

    @Test
    fun logoutAfterAFailedSyncFailsUnlessForced() {
        initUser()
        queueRows(3)
        server.failNextBulk = 1
        val refused = Logout()
        // With the first flag false, a failed bulk upload makes logout fail, leaving the session
        // and all three rows in place.
        LocusLotrSdk.logout(false, true, refused)
        awaitUntil("logout refused") { refused.result != null }
        assertEquals(false, refused.result)
        assertEquals(LocusLotrSdkState.AUTHENTICATED, LocusLotrSdk.getSdkState())
        assertEquals(3, count())

        server.failNextBulk = 1
        val forced = Logout()
        // With the first flag true, the same failure still ends in success, and the rows are
        // dropped with the session.
        LocusLotrSdk.logout(true, false, forced)
        awaitUntil("forced logout") { forced.result != null }
        assertEquals(true, forced.result)
        assertEquals(0, count())
        assertEquals(LocusLotrSdkState.NOT_INITIALIZED, LocusLotrSdk.getSdkState())
    }

    @Test
    fun clearAllDataDropsRowsAndPreferencesAndStopsTracking() {
        initUser()
        LocusLotrSdk.startTracking(RecordingListener(), null)
        queueRows(2)
        LocusLotrSdk.clearAllData(app)
        // State and preferences are checked right away, while the row deletion is awaited.
        assertEquals(LocusLotrSdkState.NOT_INITIALIZED, LocusLotrSdk.getSdkState())
        assertTrue(shadowOf(app).nextStoppedService != null)
        assertNull(sdk.preferencesManager.getNetworkParams())
        awaitUntil("rows dropped") { count() == 0 }
    }
}
