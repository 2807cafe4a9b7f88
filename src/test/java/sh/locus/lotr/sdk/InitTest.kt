/*
 * Tests how init authenticates with user, client and token credentials against the test server.
 * They also check what init stores for a later SDK object and how it fails on a wrong or expired
 * password. Further tests cover updateAuthParams, setContext restoring a stored session without
 * network calls, the stable device id and the move of legacy preferences. Server requests are
 * matched to a test by the /user/{userId}/ segment of their path.
 */
package sh.locus.lotr.sdk

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import sh.locus.lotr.model.DeviceInfo
import sh.locus.lotr.sdk.auth.ClientAuthParams
import sh.locus.lotr.sdk.auth.TokenAuthParams
import sh.locus.lotr.sdk.auth.UserAuthParams
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.logging.LotrSdkEvent
import sh.locus.lotr.sdk.logging.LotrSdkEventType

class InitTest : SdkTestBase() {
    /**
     * Builds the expected Basic header for the given credentials; basic("c/u:p") is "Basic " plus
     * the Base64 of those bytes.
     */
    private fun basic(credentials: String) = "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray())

    private fun requestsFor(user: String) = server.requests.filter { it.path.contains("/user/$user/") }

    @Test
    fun initWithUserCredentialsAuthenticates() {
        // The server's location setting gives 15 for the quick interval and nothing for the slow
        // one, which is checked below after a restart.
        server.setLocationSetting(mapOf("quickGpsPollingInterval" to 15, "skyhookKey" to "sky"))
        assertEquals(LocusLotrSdkState.NOT_INITIALIZED, LocusLotrSdk.getSdkState())
        assertNull(initUser())
        assertEquals(LocusLotrSdkState.AUTHENTICATED, LocusLotrSdk.getSdkState())
        // Init made exactly two requests for this user, sdkInitData and status; sorting keeps the
        // check free of their order.
        assertEquals(listOf("sdkInitData", "status"), requestsFor(userId).map { it.path.substringAfterLast('/') }.sorted())
        // User credentials send "{clientId}/{userId}" as the Basic username, with the user's
        // password.
        assertTrue(requestsFor(userId).all { it.authorization == basic("$CLIENT/$userId:$PASSWORD") })
        assertEquals("AVAILABLE", server.statusUpdates.single { it.userId == userId }.status)

        // a new SDK object reads what init stored
        restartSdk()
        val prefs = sdk.preferencesManager
        assertEquals(userId, prefs.getUser()!!.userId)
        assertEquals("$CLIENT/$userId", prefs.getNetworkParams()!!.combinedUserId)
        assertEquals(15, prefs.getLocationTrackingConfig()!!.quickGpsPollingInterval)
        // The 15 comes from the server, while the slow interval falls back to the default 60.
        assertEquals(60, prefs.getLocationTrackingConfig()!!.slowGpsPollingInterval)
        assertEquals("sky", prefs.getClientAppConfig()!!.locationSetting.skyhookKey)
    }

    @Test
    fun initWithoutMarkingAvailablePostsNoStatus() {
        assertNull(initUser(markAvailable = false))
        // Without marking the user available, the status request is left out.
        assertEquals(listOf("sdkInitData"), requestsFor(userId).map { it.path.substringAfterLast('/') })
    }

    @Test
    fun wrongOrExpiredPasswordFailsWithBadAuth() {
        val events = mutableListOf<LotrSdkEvent>()
        val subscription = LocusLotrSdk.getSdkEventsObservable().subscribe { events += it }

        val error = initUser(password = "wrong")
        assertEquals(LotrSdkError.Code.BAD_AUTH, error?.code)
        assertTrue(events.any { it.type == LotrSdkEventType.AUTH_FAILURE })
        // A failed init stores no network params.
        assertNull(sdk.preferencesManager.getNetworkParams())

        server.expirePassword(CLIENT, userId)
        // An expired password gives the same BAD_AUTH code but its own PASSWORD_EXPIRED event.
        assertEquals(LotrSdkError.Code.BAD_AUTH, initUser()?.code)
        assertTrue(events.any { it.type == LotrSdkEventType.PASSWORD_EXPIRED })
        subscription.dispose()
    }

    @Test
    fun clientCredentialsSendClientIdAndPassword() {
        server.addClient("fleet", "fleet-pw")
        assertNull(awaitInit { LocusLotrSdk.init(app, ClientAuthParams("fleet", userId, "fleet-pw"), it) })
        assertEquals(LocusLotrSdkState.AUTHENTICATED, LocusLotrSdk.getSdkState())
        // Client credentials send only the client id and its password, with no user id in the
        // Basic username.
        assertTrue(requestsFor(userId).all { it.authorization == basic("fleet:fleet-pw") })
    }

    @Test
    fun tokenAuthTakesEveryHeaderFromTheProvider() {
        val token = "token-$userId"
        server.addToken(token)
        val provider = object : CredentialsProvider {
            override suspend fun getToken(): String = token
        }
        assertNull(awaitInit { LocusLotrSdk.init(app, TokenAuthParams(CLIENT, userId), provider, true, it) })
        assertEquals(2, requestsFor(userId).size)
        // Both requests carry the provider's token as it is, with no Basic prefix.
        assertTrue(requestsFor(userId).all { it.authorization == token })
    }

    @Test
    fun updateAuthParamsChangesLaterRequests() {
        initUser()
        server.addUser(CLIENT, userId, "renewed")
        LocusLotrSdk.updateAuthParams(UserAuthParams(CLIENT, userId, "renewed"))
        val before = requestsFor(userId).size
        LocusLotrSdk.reloadConfigs(null)
        awaitUntil("reload") { requestsFor(userId).size > before }
        // The latest request uses the renewed password, so updateAuthParams reaches requests made
        // after it.
        assertEquals(basic("$CLIENT/$userId:renewed"), requestsFor(userId).last().authorization)
    }

    @Test
    fun setContextRestoresTheSessionFromStoredParams() {
        try {
            // Before any init there are no stored network params, so setContext throws.
            LocusLotrSdk.setContext(app, user())
            fail("expected NetworkAuthDataMissingException")
        } catch (expected: NetworkAuthDataMissingException) {
        }
        initUser()
        restartSdk()
        assertEquals(LocusLotrSdkState.NOT_INITIALIZED, LocusLotrSdk.getSdkState())
        val requests = server.requests.size
        LocusLotrSdk.setContext(app, user())

        assertEquals(LocusLotrSdkState.AUTHENTICATED, LocusLotrSdk.getSdkState())
        // setContext restores the session without any request to the server and leaves the sync
        // work enqueued.
        assertEquals(requests, server.requests.size)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sh.locus.lotr.sdk.sync.SyncWork").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun deviceInfoKeepsAStableIdUntilUpdated() {
        val first = LocusLotrSdk.getDeviceInfo(app)
        assertEquals(first.deviceId, LocusLotrSdk.getDeviceInfo(app).deviceId)
        restartSdk()
        // The id survives a new SDK object, so it is stored rather than generated per call.
        assertEquals(first.deviceId, LocusLotrSdk.getDeviceInfo(app).deviceId)

        LocusLotrSdk.updateDeviceInfo(app, DeviceInfo().deviceId("imei-1").deviceIdType("IMEI").osName("android"))
        assertEquals("imei-1", LocusLotrSdk.getDeviceInfo(app).deviceId)
    }

    @Test
    fun legacyPreferencesMoveIntoTheEncryptedStore() {
        val legacy = app.getSharedPreferences("locus-lotr-sdk", Context.MODE_PRIVATE)
        legacy.edit().putString("USER", """{"clientId":"$CLIENT","userId":"$userId"}""").putInt("old", 1).commit()
        assertEquals(userId, sdk.preferencesManager.getUser()!!.userId)
        // Reading the user empties the legacy file, including the unrelated "old" key.
        assertTrue(legacy.all.isEmpty())
    }
}
