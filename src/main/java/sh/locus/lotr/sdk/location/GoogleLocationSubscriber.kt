/*
 * Drives the fused location provider and activity recognition, switching the GPS polling interval
 * between a slow and a quick rate as the device's motion state changes. start() checks permissions
 * and location settings, requests high-accuracy updates at the quick interval and registers
 * activity transitions through a PendingIntent. After that, each value on
 * publishers.activityEvents re-requests updates at the interval that state needs, and the state is
 * stored in preferences so repeats are skipped. Fixes arrive in LocationUpdateCallback on the main
 * looper, are marked when mocked and go to updateSubject, which handles them on an io thread.
 * stop() unregisters both clients, disposes the event subscription and resets the stored state;
 * failures are published on publishers.errors.
 */
package sh.locus.lotr.sdk.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.core.DeviceHelper
import app.core.JsonParser
import app.core.PreferencesManager
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnFailureListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import logging.EventLogger
import sh.locus.lotr.model.Location
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.MissingPermissionsException

internal class GoogleLocationSubscriber(
    fusedLocationProvider: FusedLocationProviderClient,
    appContext: Context,
    preferencesManager: PreferencesManager,
    publishers: MotionPublishers,
    jsonParser: JsonParser,
    asyncUpdateDao: AsyncUpdateDao
) : LocationSubscriber(appContext, preferencesManager, publishers, jsonParser, asyncUpdateDao) {

    /**
     * Created once in init and disposed in stop(), so motion events are only handled between
     * construction and stop().
     */
    private val subscription: Disposable


    private val fusedLocationClient: FusedLocationProviderClient = fusedLocationProvider

    /**
     * One shared callback instance, so removeLocationUpdates can cancel exactly the request made
     * in start() or updateLocationRequest.
     */
    private val locationCallback = LocationUpdateCallback()


    /**
     * Built lazily, on the first start() that reaches the activity-recognition registration.
     */
    private val activityTransitionRequest: ActivityTransitionRequest by lazy {
        buildActivityTransitionRequest()
    }

    /**
     * From Android S a PendingIntent must declare its mutability; FLAG_MUTABLE lets the system add
     * the transition result to the intent when it fires.
     */
    private val activityPendingIntent: PendingIntent =
        if (DeviceHelper.isAtLeastS()) {
            PendingIntent.getBroadcast(
                appContext,
                0,
                Intent(appContext, ActivityTransitionReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getBroadcast(
                appContext,
                0,
                Intent(appContext, ActivityTransitionReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

    private val activityFailureListener = OnFailureListener {
        publishers.errors.onNext(LotrSdkError(it, LotrSdkError.Code.ACTIVITY_RECOGNITION_FAILURE))
    }

    /**
     * Events are observed on the main thread, the same looper the location callback is registered
     * on.
     */
    init {
        // Adjust the location request whenever a new motion state arrives
        subscription = publishers.activityEvents
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer(::updateLocationRequest), Consumer { EventLogger.logError(it) })
    }

    @SuppressLint("MissingPermission")
    private fun buildLocationRequest(intervalSecs: Int): LocationRequest {
        return LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalSecs * 1000L)
            .setMaxUpdateDelayMillis(gpsMaxWaitTime * 1000L)
            .build()
    }

    @SuppressLint("MissingPermission")
    private fun updateLocationRequest(
        motionState: MotionStateHolder.MotionState
    ) {
        if (!hasLocationPermission()) return

        if (!isMotionStateChanged(motionState)) return

        // Cancels the running request first, so the callback ends up registered only with the new
        // interval.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        val intervalSecs = getIntervalSecs(motionState)
        fusedLocationClient.requestLocationUpdates(
            buildLocationRequest(intervalSecs),
            locationCallback,
            appContext.mainLooper
        )
        EventLogger.log("GoogleLocationSubscriber - updateLocationRequest intervalSecs = $intervalSecs")
        // Saved only after the new request is made, so a repeated event with the same state
        // returns early at the check above.
        preferencesManager.saveActivityRecognitionState(
            MotionStateHolder().deviceMotionState(motionState)
        )
    }

    private fun isMotionStateChanged(motionState: MotionStateHolder.MotionState): Boolean {
        // No stored state yields null, and null != false is true, so the first event always counts
        // as a change; a stored WALKING against an incoming STATIONARY also gives true.
        return preferencesManager.getActivityRecognitionState()?.let { holder ->
            holder.getMotionState() != motionState
        } != false
    }

    /**
     * Only STATIONARY gets the slow interval; WALKING, IN_VEHICLE and every other state use the
     * quick one.
     */
    private fun getIntervalSecs(motionState: MotionStateHolder.MotionState) = when (motionState) {
        MotionStateHolder.MotionState.STATIONARY -> slowGpsPollingInterval
        else -> quickGpsPollingInterval
    }

    private fun checkLocationSettings() {
        // Skipped on emulators. Otherwise the check runs asynchronously, and only failures are
        // acted on.
        if (DeviceHelper.isEmulator()) return

        val locationRequest = buildLocationRequest(quickGpsPollingInterval)

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)

        val client: SettingsClient = LocationServices.getSettingsClient(appContext)
        client.checkLocationSettings(builder.build())
            .addOnFailureListener { exception: Exception ->
                if (exception is ResolvableApiException) {
                    publishers.errors.onNext(
                        LotrSdkError(
                            exception,
                            LotrSdkError.Code.RESOLVABLE_API_EXCEPTION
                        )
                    )
                    // Returning here keeps a resolvable failure from also being published as a
                    // generic settings error.
                    return@addOnFailureListener
                } // end if

                publishers.errors.onNext(
                    LotrSdkError(exception, LotrSdkError.Code.FUSED_LOCATION_SETTING_ERROR)
                )
            }
    }

    /**
     * True when either fine or coarse location is not denied; a false result also publishes a
     * MISSING_PERMISSIONS error, so every failed check reports once.
     */
    private fun hasLocationPermission(): Boolean {
        val hasPermission = ActivityCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_DENIED || ActivityCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) != PackageManager.PERMISSION_DENIED
        if (!hasPermission) {
            val exception = MissingPermissionsException(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            )
            publishers.errors.onNext(
                LotrSdkError(exception, LotrSdkError.Code.MISSING_PERMISSIONS)
            )
        }
        return hasPermission
    }


    /**
     * Maps a platform fix to the SDK model, widening accuracy to double; gpsEnabled is read from
     * the current state at mapping time, not from the fix.
     */
    private fun toLocation(location: android.location.Location): Location =
        Location()
            .lat(location.latitude)
            .lng(location.longitude)
            .accuracy(location.accuracy.toDouble())
            .direction(location.bearing)
            .provider(location.provider)
            .speed(location.speed)
            .timestamp(location.time)
            .gpsEnabled(isGpsEnabled)

    /**
     * Only ENTER transitions are requested for these six activity types, so leaving an activity
     * triggers nothing by itself.
     */
    private fun buildActivityTransitionRequest(): ActivityTransitionRequest {
        val transitions = listOf(
            DetectedActivity.STILL,
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.ON_FOOT,
            DetectedActivity.RUNNING,
            DetectedActivity.WALKING
        )
        return ActivityTransitionRequest(
            transitions.map {
                ActivityTransition.Builder()
                    .setActivityType(it)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build()
            }
        )
    }

    @SuppressLint("MissingPermission")
    override fun start() {
        super.start()
        EventLogger.log("GoogleLocationSubscriber - start")

        if (!hasLocationPermission()) return

        checkLocationSettings()

        // Coarse-only permission passes hasLocationPermission but fails here, so updates are not
        // requested and an error is published instead.
        if (ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationClient.requestLocationUpdates(
                buildLocationRequest(quickGpsPollingInterval),
                locationCallback,
                appContext.mainLooper
            )
        } else {
            publishers.errors.onNext(
                LotrSdkError(
                    "ACCESS_FINE_LOCATION not granted",
                    LotrSdkError.Code.MISSING_PERMISSIONS
                )
            )
        }

        // From Android Q activity recognition is a runtime permission; on older versions the Play
        // services permission string is checked instead.
        if ((DeviceHelper.isAtLeastQ() && ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED)
            ||
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                appContext,
                "com.google.android.gms.permission.ACTIVITY_RECOGNITION"
            ) == PackageManager.PERMISSION_GRANTED)
        ) {
            val activityClient = ActivityRecognition.getClient(appContext)
            activityClient
                .requestActivityTransitionUpdates(activityTransitionRequest, activityPendingIntent)
                .addOnFailureListener(activityFailureListener)
        } else {
            publishers.errors.onNext(
                LotrSdkError(
                    "Activity recognition permission not granted",
                    LotrSdkError.Code.MISSING_PERMISSIONS
                )
            )
        }
    }

    /**
     * Undoes everything start() registered, then stores UNSET before the base stop() runs.
     */
    override fun stop() {
        EventLogger.log("GoogleLocationSubscriber - stop")
        fusedLocationClient.removeLocationUpdates(locationCallback)
        val activityClient = ActivityRecognition.getClient(appContext)
        activityClient.removeActivityUpdates(activityPendingIntent)

        subscription.dispose()
        preferencesManager.saveActivityRecognitionState(
            MotionStateHolder().deviceMotionState(MotionStateHolder.MotionState.UNSET)
        )
        super.stop()
    }


    /**
     * Receives batched fixes on the main looper for whichever request is currently active.
     */
    inner class LocationUpdateCallback : LocationCallback() {

        override fun onLocationResult(result: LocationResult) {
            super.onLocationResult(result)
            // A batch can hold several fixes; sorting by time hands them on oldest first, and an
            // empty list is skipped.
            result.locations
                .takeUnless(List<android.location.Location>::isEmpty)
                ?.sortedBy { it.time }
                ?.forEach {
                    it.applyMockProvider()
                    updateSubject.onNext(toLocation(it))
                }
        }

        override fun onLocationAvailability(availability: LocationAvailability) {
            super.onLocationAvailability(availability)
            // Only loss of availability is reported; regaining it publishes nothing.
            if (!availability.isLocationAvailable) publishers.errors.onNext(
                LotrSdkError(
                    "Location not available to fused provider",
                    LotrSdkError.Code.FUSED_LOCATION_NOT_AVAILABLE
                )
            )
        }

    }

}
