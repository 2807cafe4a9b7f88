/*
 * Implements the SDK entry point as a single shared instance that builds its dependency graph,
 * injects its collaborators, and keeps in-memory authentication and tracking flags alongside
 * persisted preferences. Initialization saves network params, fetches init data (optionally
 * posting an available status at the same time), stores configs and the user, and then reports
 * readiness on the main thread; any failure clears all preferences. Once authenticated, tracking
 * subscribes to the motion publishers and starts the location service. File uploads and verified
 * locations are queued as pending updates for the sync manager. Logout and clearAllData reverse
 * this: they stop tracking, clear preferences and, where required, the pending update table.
 */
package sh.locus.lotr.sdk

import android.content.Context
import android.content.Intent
import app.component.DaggerSdkComponent
import app.component.SdkComponent
import app.core.DeviceHelper
import app.core.DeviceInfoProvider
import app.core.JsonParser
import app.core.LocationRequestFactory
import app.core.PreferenceMigrator
import app.core.PreferencesManager
import app.db.PendingUpdate
import app.locus.factories.LotrApi
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import logging.EventLogger
import sh.locus.lotr.model.ClientAppConfig
import sh.locus.lotr.model.DeviceInfo
import sh.locus.lotr.model.SdkInitRequest
import sh.locus.lotr.model.SdkInitializationResponse
import sh.locus.lotr.model.User
import sh.locus.lotr.model.UserStatus
import sh.locus.lotr.sdk.auth.AuthParams
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.db.AsyncUpdatesManagerImpl
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.location.LocationSubscriberService
import sh.locus.lotr.sdk.location.LocationTrackingConfig
import sh.locus.lotr.sdk.location.MotionPublishers
import sh.locus.lotr.sdk.network.ContextParams
import sh.locus.lotr.sdk.sync.SyncManager
import sh.locus.lotr.sdk.sync.TaskFileUploadData
import sh.locus.lotr.sdk.sync.TourFileUploadData

/**
 * Every public operation except the init, auth and logout paths expects one of the initialize or
 * setAuthenticated methods to have run first in this process.
 */
class LotrSdkImpl(private val appContext: Context) : LotrSdkManager {

    /**
     * Built once in init and used to inject the lateinit fields below.
     */
    val component: SdkComponent
    /**
     * Held only in memory, so a new process reports NOT_INITIALIZED until an initialize or
     * setAuthenticated call sets it again, even if preferences survived.
     */
    private var authenticated: Boolean = false

    private var trackingListener: TrackingListener? = null
    /**
     * True from the end of startTracking until stopTracking; reloadConfigs reads it to decide
     * whether to restart the location service.
     */
    private var tracking = false

    private var initDisposable: Disposable? = null
    private var locationDisposable: Disposable? = null
    private var locationErrorDisposable: Disposable? = null
    private var uploadDisposable: Disposable? = null

    /**
     * Set only by the token-auth entry points; fetchToken reads it through the shared instance.
     */
    private var credentialsProvider: CredentialsProvider? = null


    @Inject lateinit var webService: LotrApi
    @Inject lateinit var preferencesManager: PreferencesManager
    @Inject lateinit var publishers: MotionPublishers
    @Inject lateinit var syncWorkManager: SyncManager
    @Inject lateinit var asyncUpdateDao: AsyncUpdateDao
    @Inject lateinit var jsonParser: JsonParser

    /**
     * Order matters: the component must exist before injectSdk, and no injected field may be
     * touched before injection. The preference migration runs before that point.
     */
    init {
        component = DaggerSdkComponent.builder().context(appContext).build()
        PreferenceMigrator.migrate(appContext)
        component.injectSdk(this)
    }

    companion object {
        private var instance: LotrSdkImpl? = null

        /**
         * Creates the instance on the first call only; the context passed on later calls is
         * ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): LotrSdkImpl {
            var current = instance
            if (current == null) {
                current = LotrSdkImpl(context)
                instance = current
            }
            return current
        }

        /**
         * Delegates to the provider of the shared instance. It throws if no instance exists or if
         * a token-auth method has never set a provider.
         */
        suspend fun fetchToken(): String {
            val provider = instance?.credentialsProvider
            if (provider != null) {
                return provider.getToken() ?: ""
            } else {
                throw NullPointerException("Credential provider is null")
            }

        }
    }

    /**
     * A new DeviceInfoProvider is built on every call, so each call reads the current preference
     * state.
     */
    fun buildDeviceInfo(): DeviceInfo = DeviceInfoProvider(appContext, preferencesManager).getDeviceInfo()
    fun saveDeviceInfo(deviceInfo: DeviceInfo) =
        DeviceInfoProvider(appContext, preferencesManager).saveDeviceInfo(deviceInfo)

    /**
     * Restores an authenticated session without a network call. Network params from an earlier
     * initialization are required, otherwise it throws before changing any state. A missing
     * location config is derived from the stored client config, or from defaults when that config
     * is absent or unreadable. Sync is scheduled only after the flag is set.
     */
    override fun setAuthenticatedWithBasicAuth(user: User?) {
        preferencesManager.getNetworkParams() ?: throw NetworkAuthDataMissingException()

        if (preferencesManager.getLocationTrackingConfig() == null) {
            EventLogger.log("LocationTrackingConfig is not saved in prefs, trying to get from app config")
            val clientAppConfig = try {
                preferencesManager.getClientAppConfig()
            } catch (e: Exception) {
                EventLogger.logError(e, "Failed to read app config")
                null
            }
            if (clientAppConfig == null) {
                EventLogger.log("Failed to read config, falling back to default values for location tracking config")
            }
            preferencesManager.saveLocationTrackingConfig(LocationTrackingConfig.fromClientAppConfig(clientAppConfig))
            EventLogger.log("LocationTrackingConfig saved in prefs")
        } else {
            EventLogger.log("Found LocationTrackingConfig in prefs")
        }

        // An already stored user is never overwritten here; the given user is saved only when none
        // exists.
        if (user != null && preferencesManager.getUser() == null) {
            preferencesManager.saveUser(user)
        }
        authenticated = true

        syncWorkManager.scheduleSync()
    }

    /**
     * The provider is stored before delegating, so it is in place by the time sync is scheduled.
     */
    override fun setAuthenticatedWithTokenAuth(credentialsProvider: CredentialsProvider, user: User?) {
        this.credentialsProvider = credentialsProvider
        setAuthenticatedWithBasicAuth(user)
    }

    override fun initializeWithBasicAuth(
            authParams: AuthParams,
            useDefaultStatus: Boolean,
            lotrSdkReadyCallback: LotrSdkReadyCallback
    ) {
        // Basic auth carries the authorization header in the context params, while token auth
        // stores only the combined user id.
        val contextParams = ContextParams(authParams.getAuthorizationHeader(), authParams.combinedUserId)
        startInitialization(authParams, contextParams, useDefaultStatus, lotrSdkReadyCallback)
    }

    override fun initializeWithTokenAuth(
            authParams: AuthParams,
            credentialsProvider: CredentialsProvider,
            useDefaultStatus: Boolean,
            lotrSdkReadyCallback: LotrSdkReadyCallback
    ) {
        this.credentialsProvider = credentialsProvider
        val contextParams = ContextParams(authParams.combinedUserId)
        startInitialization(authParams, contextParams, useDefaultStatus, lotrSdkReadyCallback)
    }

    /**
     * Device info is attached to the context params and the params are persisted before the init
     * request is built. The request and applyInitResponse run on io, and the callback runs on the
     * main thread. The result is kept in initDisposable.
     */
    private fun startInitialization(
            authParams: AuthParams,
            contextParams: ContextParams,
            useDefaultStatus: Boolean,
            lotrSdkReadyCallback: LotrSdkReadyCallback
    ) {
        val deviceInfo = buildDeviceInfo()
        contextParams.deviceInfo = deviceInfo

        preferencesManager.saveNetworkParams(contextParams)
        val initData = fetchSdkInit(authParams.clientId, authParams.userId, deviceInfo, useDefaultStatus)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map { applyInitResponse(it) }
                .observeOn(AndroidSchedulers.mainThread())

        // applyInitResponse always returns true, so every successful response reaches
        // onAuthenticated.
        initDisposable = initData.subscribe(
                { goForward -> if (goForward) lotrSdkReadyCallback.onAuthenticated()},
                {
                    // Clearing preferences also removes the network params saved above, so a
                    // failed init leaves the SDK unauthenticated at the preference level too.
                    preferencesManager.clearAll()
                    // Errors that DeviceHelper classifies as unauthorized become BAD_AUTH; every
                    // other error becomes SERVER_ERROR, with the cause's message in the text.
                    val e = if (DeviceHelper.isUnauthorized(it)) {
                        LotrSdkError("Initialization failed due to auth error", LotrSdkError.Code.BAD_AUTH, it)
                    } else {
                        LotrSdkError("Initialization failed - ${it.message}", LotrSdkError.Code.SERVER_ERROR, it)
                    }
                    lotrSdkReadyCallback.onError(e)
                }
        )
    }

    /**
     * With useDefaultStatus, the init fetch and an AVAILABLE status post are zipped. The result
     * emits only when both succeed, an error from either fails the whole init, and the user
     * returned by the status post replaces the one in the init response.
     */
    private fun fetchSdkInit(clientId: String, userId: String, deviceInfo: DeviceInfo, useDefaultStatus: Boolean): Observable<SdkInitializationResponse> {
        val request = SdkInitRequest().deviceInfo(deviceInfo)
        val sdkInit = webService.fetchSdkInitData(clientId, userId, request)
        if (!useDefaultStatus) return sdkInit
        val status = UserStatus().apply { status = UserStatus.StatusEnum.AVAILABLE }
        return sdkInit.zipWith(webService.postUserStatus(clientId, userId, status)) { res: SdkInitializationResponse,
                                                                                      user: User -> res.user = user
            res
        }
    }

    /**
     * A missing config is replaced by a default ClientAppConfig, so both the location config and
     * the client config are always saved. Unlike setAuthenticatedWithBasicAuth, this saves the
     * response user unconditionally.
     */
    private fun applyInitResponse(response: SdkInitializationResponse): Boolean {
        val clientAppConfig = response.config ?: ClientAppConfig()
        val locConfig = LocationTrackingConfig.fromClientAppConfig(clientAppConfig)
        preferencesManager.saveLocationTrackingConfig(locConfig)
        preferencesManager.saveClientAppConfig(clientAppConfig)
        val user = response.user
        preferencesManager.saveUser(user)
        authenticated = true
        EventLogger.log("sdkInitResponse userId- ${user.userId} status- ${user.status?.status?.name}")

        return true
    }

    /**
     * Requires authentication and location permissions before any state changes. Emissions are
     * delivered on the main thread to whichever listener is current at that moment.
     */
    override fun startTracking(listener: TrackingListener, trackingRequestParams: TrackingRequestParams?) {
        requireAuthenticated()
        DeviceHelper.checkPermissions(appContext)

        trackingListener = listener
        // On a repeated call the previous three subscriptions are disposed first, so one emission
        // never reaches the listener twice.
        if (tracking) DeviceHelper.disposeAll(locationDisposable, locationErrorDisposable, uploadDisposable)

        locationDisposable = publishers.locationUpdates
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The location is persisted before the listener is called, so
                    // getLastKnownLocation already returns it inside the callback.
                    preferencesManager.saveLastKnownLocation(it)
                    trackingListener?.onLocationUpdated(LocusLocation.fromLocation(it))
                }) { throw it }

        locationErrorDisposable = publishers.errors
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    trackingListener?.onLocationError(it)
                }) { throw it }

        uploadDisposable = publishers.uploadedLocations
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    trackingListener?.onLocationUploaded(LocusLocation.fromLocation(it))
                }) { throw it }

        // The flag is set before the service start, so getState reports TRACKING immediately.
        tracking = true
        startLocationService(trackingRequestParams)
    }

    override fun stopTracking() {
        // Clearing the listener first makes any emission still in flight a no-op through the safe
        // calls.
        trackingListener = null
        locationDisposable?.dispose()
        locationErrorDisposable?.dispose()
        uploadDisposable?.dispose()
        tracking = false
        val intent = Intent(appContext, LocationSubscriberService::class.java)
        appContext.stopService(intent)
    }


    /**
     * Returns null when no location has been stored, for example after clearAll.
     */
    override fun getLastKnownLocation(): LocusLocation? {
        val lastLocation = preferencesManager.getLastKnownLocation()
        return if (lastLocation != null) LocusLocation.fromLocation(lastLocation) else null
    }

    override fun getLastUploadedLocation(): LocusLocation? {
        val location = preferencesManager.getLastUploadedLocation()
        return if (location != null) LocusLocation.fromLocation(location) else null
    }

    /**
     * On success, tracking, the in-memory flag and every preference are cleared before the
     * listener is told. On failure, nothing is changed.
     */
    private fun completeLogout(success: Boolean, listener: LogoutStatusListener) {
        if (success) {
            stopTracking()
            authenticated = false
            preferencesManager.clearAll()
            listener.onSuccess()
        } else {
            listener.onFailure()
        }
    }

    /**
     * No network params means there is no session to end, so success is reported without any sync.
     */
    override fun logout(forceLogout: Boolean, uploadFirst: Boolean, listener: LogoutStatusListener) {
        if (preferencesManager.getNetworkParams() == null) {
            listener.onSuccess()
            return
        }

        // Example: with forceLogout=true and a sync that reports false, queued updates are deleted
        // and completeLogout receives true. With both flags false and a failed sync, onFailure is
        // called and the session stays intact.
        observeSyncStatus(uploadFirst, forceLogout)
            .subscribeOn(Schedulers.io())
            .onErrorReturnItem(false)
            .map { success ->
                if (forceLogout && !success) {
                    flushAsyncUpdates()
                }
                success
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { completeLogout(forceLogout || it, listener) },
                { completeLogout(forceLogout, listener) }
            )
    }

    /**
     * Without uploadFirst, this returns the raw sync result. Otherwise, a successful or forced
     * sync posts BUSY_LOGGED_OUT and maps the reply to the sync result. A missing stored user
     * throws inside flatMap and reaches logout as a stream error, which counts as a failed sync.
     */
    private fun observeSyncStatus(uploadFirst: Boolean, forceLogout: Boolean): Observable<Boolean> {
        val syncStatus = syncWorkManager.createSyncObservable()
        return if (!uploadFirst) syncStatus else {
            syncStatus.flatMap { success ->
                if (success || forceLogout) {
                    val user = preferencesManager.getUser() ?: throw RuntimeException("Can't logout without user")
                    val status = UserStatus().apply { status = UserStatus.StatusEnum.BUSY_LOGGED_OUT }
                    webService.postUserStatus(user.clientId, user.userId, status).map { success }
                } else {
                    Observable.just(false)
                }
            }
        }
    }

    /**
     * Removes every pending update, including queued file uploads and verified locations that were
     * never sent.
     */
    private fun flushAsyncUpdates() {
        asyncUpdateDao.clear()
    }

    /**
     * The authentication check comes first, so an unauthenticated SDK never reports TRACKING even
     * if the tracking flag is still set.
     */
    override fun getState(): LocusLotrSdkState = when {
        !authenticated -> LocusLotrSdkState.NOT_INITIALIZED
        tracking -> LocusLotrSdkState.TRACKING
        else -> LocusLotrSdkState.AUTHENTICATED
    }

    /**
     * The stored context is changed in place and saved again, so its device info and other fields
     * stay as they were.
     */
    override fun updateAuthParams(authParams: AuthParams) {
        requireAuthenticated()
        val context = preferencesManager.getNetworkParams() ?: throw NetworkAuthDataMissingException()
        context.apply {
            combinedUserId = authParams.combinedUserId
            authKey = authParams.getAuthorizationHeader()
        }
        preferencesManager.saveNetworkParams(context)
    }

    override fun forceSyncData() {
        // The result and any error are both discarded; callers get no signal of completion.
        syncWorkManager.createSyncObservable().subscribeOn(Schedulers.io()).subscribe({}, {})
    }


    /**
     * Checks only that a user is stored, not the in-memory authentication flag.
     */
    override fun beginAsyncUpdateInsertion(): AsyncUpdatesManager {
        val user = preferencesManager.getUser() ?: throw RuntimeException("Can't update without user")
        return AsyncUpdatesManagerImpl(asyncUpdateDao, syncWorkManager, jsonParser, user)
    }

    /**
     * The insert runs in the background, so the URL is returned before the pending update is
     * guaranteed to be stored. With a null podUrl the default task file endpoint is built;
     * otherwise the given URL template is filled.
     */
    override fun addTaskFileUpload(podUrl: String?, taskId: String, filenameOnServer: String, filename: String): String {
        requireAuthenticated()
        val clientId = preferencesManager.getUser()?.clientId
                ?: throw RuntimeException("Can't add task file without user")
        val data = TaskFileUploadData(clientId, taskId, filenameOnServer, filename)
        // update type 4: task file upload
        queueAsyncUpdate(jsonParser.toJson(data), 4, AsyncUpdateDao.buildKey(clientId, taskId, 1))
        return if (podUrl == null) {
            ApiConfig.taskFileUrl(clientId, taskId, filenameOnServer)
        } else {
            ApiConfig.fillTaskPodUrl(podUrl, taskId, filenameOnServer)
        }
    }

    /**
     * Same flow as addTaskFileUpload, but for tours, using a tour payload, type and key.
     */
    override fun addTourFileUpload(podUrl: String?, tourId: String, filenameOnServer: String, filename: String): String {
        requireAuthenticated()
        val clientId = preferencesManager.getUser()?.clientId
                ?: throw RuntimeException("Can't add task file without user")
        val data = TourFileUploadData(clientId, tourId, filenameOnServer, filename)
        // update type 10: tour file upload
        queueAsyncUpdate(jsonParser.toJson(data), 10, AsyncUpdateDao.buildKey(clientId, tourId, 2))
        return if (podUrl == null) {
            ApiConfig.tourFileUrl(clientId, tourId, filenameOnServer)
        } else {
            ApiConfig.fillTourPodUrl(podUrl, tourId, filenameOnServer)
        }
    }

    /**
     * Blocks on the DAO, so it must run off the main thread and after authentication.
     */
    override fun getAsyncUpdateTotalCount(): Int {
        requireAuthenticated()
        DeviceHelper.checkNotMainThread()
        return asyncUpdateDao.count()
    }

    /**
     * Uses the same key that addTaskFileUpload stores, so the count covers updates queued for that
     * task by this client.
     */
    override fun getAsyncUpdateCountByTask(taskId: String): Int {
        requireAuthenticated()
        DeviceHelper.checkNotMainThread()
        val clientId = preferencesManager.getUser()?.clientId
                ?: throw RuntimeException("User not found")
        val key = AsyncUpdateDao.buildKey(clientId, taskId, 1)
        return asyncUpdateDao.countByEntityId(key)
    }

    /**
     * The count comes from the DAO's file-upload query rather than from a key, so it is not
     * limited to one task.
     */
    override fun getTaskFileUploadTotalCount(): Int {
        requireAuthenticated()
        DeviceHelper.checkNotMainThread()
        return asyncUpdateDao.countFileUploads()
    }


    /**
     * Refetches configs for the stored user without touching auth or the user record. It requires
     * network params and a user rather than the authentication flag. Errors are only logged.
     */
    override fun reloadConfigs(trackingRequestParams: TrackingRequestParams?) {
        preferencesManager.getNetworkParams() ?: throw NetworkAuthDataMissingException()
        val request = SdkInitRequest().deviceInfo(buildDeviceInfo())
        val user = preferencesManager.getUser() ?: throw RuntimeException("User required to reload configs")
        webService.fetchSdkInitData(user.clientId, user.userId, request)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map { res ->
                    val clientAppConfig = res.config ?: ClientAppConfig()
                    val locConfig = LocationTrackingConfig.fromClientAppConfig(clientAppConfig)
                    preferencesManager.saveLocationTrackingConfig(locConfig)
                    preferencesManager.saveClientAppConfig(clientAppConfig)
                    true
                }
                .subscribe({ goForward ->
                    // restart the running service so it picks up the new config
                    if (goForward && tracking) {
                        val intent = Intent(appContext, LocationSubscriberService::class.java)
                        appContext.stopService(intent)
                        startLocationService(trackingRequestParams)
                    }
                },
                {
                    EventLogger.logError(it, "SDK init failed for reloading configs")
                })
    }

    override fun sendLocationAsVerified(locusLocation: LocusLocation) {
        // Runs in the background, so a missing user throws there instead of in the caller.
        DeviceHelper.runInBackground {
            val user = preferencesManager.getUser() ?: throw RuntimeException("User required to send verified location")
            val location = locusLocation.toLocation()
            // The copy is marked valid before it is wrapped in the update request.
            location.valid = true
            val request = LocationRequestFactory.createUpdateRequest(appContext, location)
            val json = jsonParser.toJson(request)
            val url = ApiConfig.locationUrl(user.clientId, user.userId)
            // update type 5: verified location
            val update = PendingUpdate(5, url, null, json)
            asyncUpdateDao.insert(update)
        }
    }

    /**
     * The deletion runs in the background, while tracking and the preferences are cleared
     * synchronously, so pending updates may briefly outlive the cleared session.
     */
    override fun clearAllData() {
        DeviceHelper.runInBackground { flushAsyncUpdates() }
        stopTracking()
        authenticated = false
        preferencesManager.clearAll()
    }

    /**
     * Entries are stored with an empty URL; the key lets the per-task count find them later.
     */
    private fun queueAsyncUpdate(json: String, type: Int, key: String) =
        DeviceHelper.runInBackground {
            val update = PendingUpdate(type, "", key, json)
            asyncUpdateDao.insertAll(listOf(update))
        }

    /**
     * The extra is added only when params are given. On Android O and later the service is started
     * as a foreground service, which Android requires to call startForeground shortly after
     * starting.
     */
    private fun startLocationService(trackingRequestParams: TrackingRequestParams?) {
        val intent = Intent(appContext, LocationSubscriberService::class.java).apply {
            trackingRequestParams?.let { putExtra("TRACKING_REQUEST_PARAMS", it) }
        }
        if (DeviceHelper.isAtLeastO()) {
            appContext.startForegroundService(intent)
        } else {
            appContext.startService(intent)
        }
    }

    /**
     * Checks only the in-memory flag, so persisted credentials alone do not pass this check.
     */
    private fun requireAuthenticated() {
        if (!authenticated) throw IllegalStateException("Not Authenticated")
    }

}
