/*
 * Runnable example of the LOTR SDK: this class plays the app and the device under Robolectric,
 * with the stand-ins from stubs/ (LotrApiServer for the LOTR API, AndroidKeyStoreStub for the
 * keystore, a Play services location client that reads Android's LocationManager). It calls the
 * public facade LocusLotrSdk step by step and prints each outcome. Run: mvn -q -Pexample test
 */
package sh.locus.lotr.example

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.concurrent.Executors
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sh.locus.lotr.host.AndroidKeyStoreStub
import sh.locus.lotr.host.LotrApiServer
import sh.locus.lotr.model.TaskStatusRequest
import sh.locus.lotr.model.VisitStatusRequest
import sh.locus.lotr.sdk.LocusLocation
import sh.locus.lotr.sdk.LocusLotrSdk
import sh.locus.lotr.sdk.LogoutStatusListener
import sh.locus.lotr.sdk.LotrSdkImpl
import sh.locus.lotr.sdk.LotrSdkReadyCallback
import sh.locus.lotr.sdk.TaskStatusUpdateParams
import sh.locus.lotr.sdk.TrackingListener
import sh.locus.lotr.sdk.TrackingRequestParams
import sh.locus.lotr.sdk.VisitStatusUpdateParams
import sh.locus.lotr.sdk.auth.UserAuthParams
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.location.LocationSubscriberService

@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    /** Lets the main looper run (where the SDK posts its results) until [cond] holds; 10 s at most. */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The count calls refuse the main thread, so run them on a thread of their own. */
    private fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching(block) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    private fun LocusLocation.short() = "$latitude,$longitude ±${accuracy}m"

    /** Inits and waits for the callback; returns null when authenticated, else the error. */
    private fun init(params: UserAuthParams): LotrSdkError? {
        var done = false
        var error: LotrSdkError? = null
        val app = RuntimeEnvironment.getApplication()
        LocusLotrSdk.init(app, params, object : LotrSdkReadyCallback {
            override fun onAuthenticated() { done = true }
            override fun onError(e: LotrSdkError) { error = e; done = true }
        })
        waitFor("init") { done }
        return error
    }

    @Test
    fun run() {
        // --- the device: permissions, keystore, WorkManager (the merged manifest does it on a phone)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
        )
        AndroidKeyStoreStub.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)

        // --- the server stand-in with one user
        val (clientId, userId, password, taskId) = listOf("acme", "driver1", "secret", "task-42")
        val server = LotrApiServer().apply { addUser(clientId, userId, password) }
        val url = server.start()
        println("server: $url")

        // --- the app: point the SDK at the server, then init
        LocusLotrSdk.setBaseUrls(url, url)
        val initError = init(UserAuthParams(clientId, userId, password))
        println("init: ${if (initError == null) "authenticated" else "error ${initError.code}"}, state=${LocusLotrSdk.getSdkState()}")
        check(initError == null)

        val updated = mutableListOf<LocusLocation>()
        val uploaded = mutableListOf<LocusLocation>()
        LocusLotrSdk.startTracking(object : TrackingListener {
            override fun onLocationUpdated(location: LocusLocation) { updated += location; println("listener: location updated ${location.short()}") }
            override fun onLocationError(lotrSdkError: LotrSdkError) = println("listener: location error ${lotrSdkError.code} ${lotrSdkError.message}")
            override fun onLocationUploaded(location: LocusLocation) { uploaded += location; println("listener: location uploaded ${location.short()}") }
        }, TrackingRequestParams.Builder().build())
        println("startTracking: state=${LocusLotrSdk.getSdkState()}")

        // --- the device: Android creates and starts the service the SDK asked for
        val intent = checkNotNull(shadowOf(app).nextStartedService) { "no service started" }
        val service = Robolectric.buildService(LocationSubscriberService::class.java, intent).create().startCommand(0, 1)
        println("service: ${intent.component?.shortClassName} created and started")
        // the SDK and the subscriber subscribe on io threads; fixes before that are dropped
        val subjects = LotrSdkImpl.getInstance(app).publishers.run { listOf(locationUpdates, errors, uploadedLocations) }
        waitFor("the subscribers") { service.get().googleSubscriber.get().updateSubject.hasObservers() && subjects.all { it.hasObservers() } }

        // --- the device: two GPS fixes about 150 m apart, 20 s apart
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        val now = System.currentTimeMillis()
        listOf(Triple(52.5200, 13.4050, 0L), Triple(52.5213, 13.4061, 20L)).forEachIndexed { i, (lat, lng, sec) ->
            locationManager.simulateLocation(Location("gps").apply {
                latitude = lat; longitude = lng; accuracy = 8f
                time = now - 20_000 + sec * 1000
                elapsedRealtimeNanos = sec * 1_000_000_000L
            })
            waitFor("fix ${i + 1}") { updated.size > i }
        }

        // --- the app: a task and a visit update; commit() stores them and syncs right away
        LocusLotrSdk.beginAsyncUpdateInsertion()
            .addTaskStatusUpdate(TaskStatusUpdateParams(taskId, TaskStatusRequest.StatusEnum.COMPLETED, mapOf("signedBy" to "J. Doe")))
            .addVisitStatusUpdate(VisitStatusUpdateParams(taskId, "visit-1", VisitStatusRequest.StatusEnum.COMPLETED, null))
            .commit()
        println("async updates: committed")
        waitFor("the commit's own sync") {
            server.bulkUpdates.size >= 4 && uploaded.isNotEmpty() && offMain { LocusLotrSdk.getAsyncUpdateTotalCount() } == 0
        }
        server.bulkUpdates.forEach { println("server bulk update: type=${it["updateType"]} url=${it["url"]}") }

        // --- the app: a proof-of-delivery file, counted and then sent by forceSyncData
        val proof = File.createTempFile("proof", ".jpg").apply { writeBytes(ByteArray(1024) { it.toByte() }); deleteOnExit() }
        val fileUrl = LocusLotrSdk.addTaskFileUpload(taskId, "proof.jpg", proof.path, null)
        println("file upload queued: $fileUrl")
        waitFor("the file in the queue") { offMain { LocusLotrSdk.getTaskFileUploadTotalCount() } > 0 || server.fileUploads.isNotEmpty() }
        offMain {
            println("counts: total=${LocusLotrSdk.getAsyncUpdateTotalCount()}, task $taskId=${LocusLotrSdk.getAsyncUpdateCountByTask(taskId)}, " +
                "files=${LocusLotrSdk.getTaskFileUploadTotalCount()}")
        }
        LocusLotrSdk.forceSyncData()
        waitFor("the file on the server") { server.fileUploads.isNotEmpty() && offMain { LocusLotrSdk.getAsyncUpdateTotalCount() } == 0 }
        server.fileUploads.forEach { println("server file: ${it.kind} ${it.entityId} ${it.fileName} (${it.bytes.size} bytes)") }
        server.statusUpdates.forEach { println("server status: ${it.userId} ${it.status}") }
        offMain { println("counts after forceSyncData: total=${LocusLotrSdk.getAsyncUpdateTotalCount()}") }

        println("last known: ${LocusLotrSdk.getLastKnownLocation()?.short()}")
        println("last uploaded: ${LocusLotrSdk.getLastUploadedLocation()?.short()}")

        // --- the app: log out (uploads first, then posts BUSY_LOGGED_OUT)
        var logout: String? = null
        LocusLotrSdk.logout(false, object : LogoutStatusListener {
            override fun onSuccess() { logout = "success" }
            override fun onFailure() { logout = "failure" }
        })
        waitFor("logout") { logout != null }
        println("logout: $logout, state=${LocusLotrSdk.getSdkState()}, server status now ${server.statusUpdates.last().status}")
        service.destroy()

        // --- the app: a wrong password (the server answers 401 {"errorCode":1001})
        val error = checkNotNull(init(UserAuthParams(clientId, userId, "wrong"))) { "wrong password was accepted" }
        println("init with wrong password: ${error.code} - ${error.message} (cause ${error.throwable?.javaClass?.name}), state=${LocusLotrSdk.getSdkState()}")
        server.shutdown()
    }
}
