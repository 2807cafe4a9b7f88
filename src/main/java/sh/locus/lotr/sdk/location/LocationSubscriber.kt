/*
 * Filters raw location fixes and queues the accepted ones for upload. Once start has loaded the
 * tracking config and subscribed, every fix pushed into updateSubject is handled on an io thread.
 * Its timestamp is clamped, and shouldUpdate compares it with the last accepted fix. An accepted
 * fix is saved as the last known location, stored as a PendingUpdate for the user's endpoint and
 * published on locationUpdates. stop disposes the subscription. The user and the starting last
 * location are read once, at construction.
 */
package sh.locus.lotr.sdk.location

import android.content.Context
import android.location.LocationManager
import android.os.PowerManager
import app.core.DeviceHelper
import app.core.JsonParser
import app.core.LocationRequestFactory
import app.core.PreferencesManager
import app.db.PendingUpdate
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import logging.EventLogger
import sh.locus.lotr.model.Location
import sh.locus.lotr.sdk.ApiConfig
import sh.locus.lotr.sdk.db.AsyncUpdateDao

@Suppress("LeakingThis")
abstract class LocationSubscriber(
    val appContext: Context,
    val preferencesManager: PreferencesManager,
    val publishers: MotionPublishers,
    private val jsonParser: JsonParser,
    private val asyncUpdateDao: AsyncUpdateDao
) {

    // region - Private Variables
    private var config: LocationTrackingConfig? = null

    private val clientId: String
    private val userId: String

    /**
     * Because this is a PublishSubject, fixes pushed before start subscribes or after stop are
     * dropped.
     */
    val updateSubject: PublishSubject<Location> = PublishSubject.create()
    private val wakeLock: PowerManager.WakeLock
    private var lastLocation: Location? = null
    private var locationDisposable: Disposable? = null
    // endregion

    // region - Tracking parameters
    protected var quickGpsPollingInterval: Int = 10
        private set
    protected var slowGpsPollingInterval: Int = 60
        private set
    protected var gpsMaxWaitTime: Int = 30
        private set
    /**
     * minChange is in metres and both gaps are in seconds, matching how shouldUpdate compares
     * them.
     */
    private var minChange: Int = 100
    private var maxTimeGap: Int = 60
    private var minTimeGap: Int = 5
    // endregion

    // region - Initialization
    init {
        config = preferencesManager.getLocationTrackingConfig()
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "LocationSubscriber:wakeLockTag")

        lastLocation = preferencesManager.getLastKnownLocation()

        // Construction throws a RuntimeException when no user is stored. clientId and userId then
        // stay fixed for the object's lifetime.
        val user = preferencesManager.getUser()
            ?: throw RuntimeException("Can't initialize location subscriber without user")
        clientId = user.clientId
        userId = user.userId
    }
    // endregion

    // region - Configuration
    private fun loadConfig() {
        config = preferencesManager.getLocationTrackingConfig()
        // Throws when no config is stored, which makes start fail.
        config?.also { config ->
            quickGpsPollingInterval = config.quickGpsPollingInterval
            slowGpsPollingInterval = config.slowGpsPollingInterval
            gpsMaxWaitTime = config.gpsMaxWaitTime
            minChange = config.minChange
            maxTimeGap = config.maxTimeGap
            minTimeGap = config.minTimeGap
        } ?: throw RuntimeException("Location tracking config not found")
    }
    // endregion

    private fun handleLocation(location: Location) {
        // A partial wake lock with a 10 s timeout keeps the CPU awake while the fix is processed.
        wakeLock.acquire(10000L)
        // The finally block releases the lock on the early return and on an exception too.
        try {
            val now = System.currentTimeMillis()

            // A future timestamp is clamped to now, so a fix is never dated ahead of the device
            // clock.
            if (location.timestamp > now) {
                location.timestamp = now
            }

            if (shouldUpdate(location)) {
                lastLocation = location
                preferencesManager.saveLastKnownLocation(location)

                // If DeviceHelper.isElapsed reports that 300000 ms (5 minutes) have passed since
                // the fix's timestamp, the fix stays the last location but is neither queued nor
                // published.
                if (DeviceHelper.isElapsed(location.timestamp, 1000L * 60 * 5)) {
                    return
                }

                val updateRequest = LocationRequestFactory.createUpdateRequest(appContext, location)
                val json = jsonParser.toJson(updateRequest)

                // create and insert async update
                val updateUrl = ApiConfig.locationUrl(clientId, userId)
                val update = PendingUpdate(5, updateUrl, null, json)
                asyncUpdateDao.insert(update)

                publishers.locationUpdates.onNext(location)
            }
        } finally {
            if(wakeLock.isHeld) {
                try {
                    wakeLock.release()
                } catch (e: RuntimeException) {
                    EventLogger.logError(e)
                }
            }
        }
    }

    /**
     * Checks run in a fixed order. The first fix always passes. A fix whose accuracy value is
     * below 70% of the last one passes whatever its timing. Otherwise the fix needs at least
     * minTimeGap seconds, plus either minChange metres of movement or maxTimeGap seconds. Example
     * with the defaults 5/100/60 and a last accuracy of 20: a new accuracy of 13 (below 14)
     * passes; accuracy 15 after 30 s and 50 m fails; the same fix after 60 s passes.
     */
    private fun shouldUpdate(location: Location): Boolean {
        if (lastLocation == null) return true

        if (location.accuracy < (lastLocation?.accuracy ?: 0.0) * 0.7) return true

        val distance = distanceBetween(lastLocation!!, location)
        val interval = ((location.timestamp - lastLocation!!.timestamp) / 1000L).toInt()

        if (interval < minTimeGap) return false
        if (distance >= minChange || interval >= maxTimeGap) return true

        return false
    }

    private fun distanceBetween(location: Location, location1: Location): Float {
        return location.toAndroidLocation().distanceTo(location1.toAndroidLocation())
    }

    /**
     * Only latitude and longitude are copied, so distanceTo measures surface distance without
     * altitude.
     */
    private fun Location.toAndroidLocation() = android.location.Location("").apply {
        latitude = lat.toDouble()
        longitude = lng.toDouble()
    }

    /**
     * Marks a mock fix by setting its provider to "mock". It reads isMock on Android S and later,
     * and the deprecated flag on earlier versions.
     */
    fun android.location.Location.applyMockProvider() {
        val isMock = if (DeviceHelper.isAtLeastS()) {
            isMock
        } else {
            @Suppress("DEPRECATION")
            isFromMockProvider
        }

        if (isMock) {
            provider = "mock"
        }
    }

    // region - Public Methods
    /**
     * Called when the service starts; loads the config and subscribes to location updates
     */
    open fun start() {
        loadConfig()

        // Each call adds a new subscription; the service calls start only once, guarded by
        // hasStarted.
        locationDisposable = updateSubject.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(
            { location -> handleLocation(location) },
            {t -> throw t }
        )
    }

    /**
     * Checks only the GPS provider, and queries it again on every read.
     */
    val isGpsEnabled: Boolean
        get() {
            val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

    /**
     * Called when the service stops and disposes the location subscription
     */
    open fun stop() {
        locationDisposable?.dispose()
    }
    // endregion
}
