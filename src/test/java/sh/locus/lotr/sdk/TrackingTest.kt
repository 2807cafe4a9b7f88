/*
 * Drives the SDK's location tracking end to end on Robolectric, with a fresh user logged in
 * through SdkTestBase.initUser in each test. startTracking calls the LocusLotrSdk facade, then
 * builds LocationSubscriberService by hand from the intent the facade queued. It must wait until
 * every SDK publisher and the service's fix subject have observers, or early fixes are dropped.
 * GPS fixes, provider switches and activity-transition intents are fed in through Robolectric
 * shadows. Results are read from RecordingListener, the SDK's pending-update queue, its
 * preferences and the updates LotrApiServer kept. Tests that build the service destroy it at the
 * end.
 */
package sh.locus.lotr.sdk

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.MissingPermissionsException
import sh.locus.lotr.sdk.location.LocationSubscriberService
import sh.locus.lotr.sdk.location.MotionStateHolder

class TrackingTest : SdkTestBase() {
    /**
     * JUnit makes a new instance for each test, so each test records into its own empty listener.
     */
    private val listener = RecordingListener()
    private val locationManager get() = app.getSystemService(LocationManager::class.java)

    /** Starts tracking from the facade and creates and starts the service as Android would. */
    private fun startTracking(params: TrackingRequestParams? = null): ServiceController<LocationSubscriberService> {
        LocusLotrSdk.startTracking(listener, params)
        // Robolectric only records the start request, so the intent is popped here; without
        // building the service below, nothing would subscribe to fixes.
        val intent = shadowOf(app).nextStartedService
        assertEquals(LocationSubscriberService::class.java.name, intent.component?.className)
        // create then startCommand mirrors the system's onCreate then onStartCommand order, so the
        // service starts in the foreground with the intent's extras.
        val service = Robolectric.buildService(LocationSubscriberService::class.java, intent).create().startCommand(0, 1)
        // the SDK and the subscriber subscribe on io threads; fixes before that are dropped
        val subjects = sdk.publishers.run { listOf(locationUpdates, errors, uploadedLocations, activityEvents) }
        val fixes = service.get().googleSubscriber.get().updateSubject
        // No step is given, so the clock stays put while the io threads subscribe.
        awaitUntil("subscribers") { fixes.hasObservers() && subjects.all { it.hasObservers() } }
        return service
    }

    /**
     * time is wall-clock based and elapsedRealtimeNanos is separate: fix(52.52, 13.40, 1, 0) is
     * stamped one second before now, with an elapsed realtime of 0.
     */
    private fun fix(lat: Double, lng: Double, secondsAgo: Long, elapsedSeconds: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        accuracy = 10f
        time = System.currentTimeMillis() - secondsAgo * 1000
        elapsedRealtimeNanos = elapsedSeconds * 1_000_000_000
    }

    /** Fires the registered activity-transition intent with STILL, as the device would, and waits for the slow interval. */
    private fun fireStillTransitionAndAwaitSlowInterval() {
        val event = ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0)
        val fillIn = Intent().putExtra(ActivityTransitionResult.EXTRA, ActivityTransitionResult(listOf(event)))
        // send fills the registered PendingIntent with the transition result, which is how the
        // transition reaches the SDK.
        ActivityRecognitionClient.getRegisteredIntent()!!.send(app, 0, fillIn)
        awaitUntil("slow interval") {
            // The STILL transition is expected to move GPS requests from the 10_000 ms interval
            // checked elsewhere to 60_000 ms.
            shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).lastOrNull()?.intervalMillis == 60_000L
        }
    }

    @Test
    fun startTrackingNeedsLocationPermissions() {
        initUser()
        // Only fine location is denied, and only after init, so the exception must list exactly
        // that one permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        try {
            LocusLotrSdk.startTracking(listener, null)
            fail("expected MissingPermissionsException")
        } catch (e: MissingPermissionsException) {
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), e.missingPermissions.toList())
        }
        // A refused start must leave the state as it was after init.
        assertEquals(LocusLotrSdkState.AUTHENTICATED, LocusLotrSdk.getSdkState())
    }

    @Test
    fun fixReachesListenerAndIsQueuedForTheUser() {
        initUser()
        val service = startTracking(TrackingRequestParams.Builder().setNotificationChannelId("field").build())
        assertEquals(LocusLotrSdkState.TRACKING, LocusLotrSdk.getSdkState())
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("field", notification.channelId)
        assertEquals(app.getString(R.string.title_tracking_notification), shadowOf(notification).contentTitle)

        // The fix is stamped one second ago and carries the latitude checked below, both by the
        // listener and by getLastKnownLocation.
        shadowOf(locationManager).simulateLocation(fix(52.52, 13.40, 1, 0))
        awaitUntil("location update") { listener.updated.isNotEmpty() }
        assertEquals(52.52, listener.updated[0].latitude, 1e-9)
        assertEquals(52.52, LocusLotrSdk.getLastKnownLocation()!!.latitude, 1e-9)
        // offMain because the DAO query may not run on the main thread.
        val queued = offMain { sdk.asyncUpdateDao.getPending() }
        // One fix gives exactly one pending update, aimed at this user's location endpoint.
        assertEquals(listOf(5), queued.map { it.type })
        assertEquals("$baseUrl/v1/client/$CLIENT/user/$userId/location", queued[0].url)

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        awaitUntil("location error") { listener.errors.isNotEmpty() }
        // Turning the GPS provider off must reach the listener as FUSED_LOCATION_NOT_AVAILABLE.
        assertEquals(LotrSdkError.Code.FUSED_LOCATION_NOT_AVAILABLE, listener.errors[0].code)

        LocusLotrSdk.stopTracking()
        // stopTracking only asks Android to stop the service; destroy below runs onDestroy, which
        // must drop the GPS listeners.
        assertEquals(LocationSubscriberService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        // Stopping returns the state to AUTHENTICATED, not further back.
        assertEquals(LocusLotrSdkState.AUTHENTICATED, LocusLotrSdk.getSdkState())
    }

    @Test
    fun activityTransitionSwitchesToTheSlowInterval() {
        initUser()
        val service = startTracking()
        // The initial request, before any transition, uses a 10_000 ms interval.
        assertEquals(10_000L, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).last().intervalMillis)

        fireStillTransitionAndAwaitSlowInterval()
        // The objects are rebuilt before the read, so the STATIONARY state must come from storage,
        // not memory.
        restartSdk()
        assertEquals(MotionStateHolder.MotionState.STATIONARY, sdk.preferencesManager.getActivityRecognitionState()?.getMotionState())
        service.destroy()
    }

    @Test
    fun activityTransitionReachesTheReceiverBelowS() {
        initUser()
        val sdkInt = Build.VERSION.SDK_INT
        // SDK_INT is faked as R only while tracking starts, so the service registers as on a
        // device below S; finally puts the real value back even if startTracking throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        val service = try { startTracking() } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdkInt)
        }
        fireStillTransitionAndAwaitSlowInterval()
        service.destroy()
    }

    @Test
    fun serviceLoopUploadsFixesAndSettingsLog() {
        initUser()
        // a stopped run must not deliver uploads to the next one's listener
        LocusLotrSdk.startTracking(listener, null)
        LocusLotrSdk.stopTracking()
        val service = startTracking()
        shadowOf(locationManager).simulateLocation(fix(48.85, 2.35, 1, 0))
        awaitUntil("location update") { listener.updated.isNotEmpty() }

        // the service's first sync runs after 30 s, its first settings log after 60 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // Only the first sync, due at 30 s, has run, so the upload comes from that sync.
        awaitUntil("location upload") { listener.uploaded.isNotEmpty() }
        assertEquals(48.85, LocusLotrSdk.getLastUploadedLocation()!!.latitude, 1e-9)
        // The fix must also have reached the server under this user's location URL.
        assertTrue(server.bulkUpdates.any { it["url"] == "$baseUrl/v1/client/$CLIENT/user/$userId/location" })

        // the loop re-posts its sync only once the upload is done, so the clock moves on in steps
        awaitUntil("settings log", Duration.ofSeconds(10)) {
            // The loop is stepped 10 s at a time until the settings log, due at 60 s, has been
            // posted.
            server.bulkUpdates.any { it["url"] == "$baseUrl/v1/client/$CLIENT/user/$userId/appsettingslog" }
        }
        val log = server.bulkUpdates.last { it["updateType"] == "APP_SETTINGS_LOG" }
        assertTrue(log["payload"].toString().contains("wifiStatus"))
        // Only one fix was simulated, so a second entry would be a repeated delivery, such as one
        // from the stopped run.
        assertEquals(1, listener.uploaded.size)
        service.destroy()
    }

    @Test
    fun reloadConfigsStoresTheConfigAndRestartsTheService() {
        initUser()
        LocusLotrSdk.startTracking(listener, null)
        // Clears the start made above, so the wait below only sees a start caused by
        // reloadConfigs.
        shadowOf(app).clearStartedServices()
        // The next sdkInitData answer carries this setting.
        server.setLocationSetting(mapOf("quickGpsPollingInterval" to 20))
        LocusLotrSdk.reloadConfigs(null)
        awaitUntil("service restart") { shadowOf(app).peekNextStartedService() != null }
        // A restart must also stop the running service, not only start a new one.
        assertEquals(LocationSubscriberService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The served value must have been stored in preferences.
        assertEquals(20, sdk.preferencesManager.getLocationTrackingConfig()!!.quickGpsPollingInterval)
    }
}
