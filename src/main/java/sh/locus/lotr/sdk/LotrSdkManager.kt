/*
 * Declares the SDK's control surface: authenticating with basic or token auth, starting and
 * stopping tracking, reading locations and state, queuing async updates and file uploads, and
 * logging out or clearing data. The initializers report through LotrSdkReadyCallback, and logout
 * reports through LogoutStatusListener.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.User
import sh.locus.lotr.sdk.auth.AuthParams

interface LotrSdkManager {
    fun initializeWithBasicAuth(
        authParams: AuthParams, markUserAvailable: Boolean,
        lotrSdkReadyCallback: LotrSdkReadyCallback
    )

    /**
     * Unlike basic auth, this takes a CredentialsProvider whose suspending getToken() may yield
     * null.
     */
    fun initializeWithTokenAuth(
        authParams: AuthParams,
        credentialsProvider: CredentialsProvider, markUserAvailable: Boolean,
        lotrSdkReadyCallback: LotrSdkReadyCallback
    )

    fun startTracking(
        listener: TrackingListener,
        params: TrackingRequestParams?
    )

    fun stopTracking()

    fun getLastKnownLocation(): LocusLocation?

    fun logout(
        force: Boolean, markUserLoggedOut: Boolean,
        listener: LogoutStatusListener
    )

    fun getLastUploadedLocation(): LocusLocation?

    fun forceSyncData()

    fun getState(): LocusLotrSdkState

    fun updateAuthParams(authParams: AuthParams)

    /**
     * Returns an AsyncUpdatesManager whose add calls chain and end with commit().
     */
    fun beginAsyncUpdateInsertion(): AsyncUpdatesManager

    /**
     * podUrl is optional, while taskId, the server file name and the local file name are required.
     */
    fun addTaskFileUpload(podUrl: String?, taskId: String, filenameOnServer: String, filename: String): String

    fun addTourFileUpload(
        podUrl: String?, tourId: String, filenameOnServer: String,
        filename: String
    ): String

    fun getAsyncUpdateTotalCount(): Int

    fun getAsyncUpdateCountByTask(taskId: String): Int

    fun getTaskFileUploadTotalCount(): Int

    fun setAuthenticatedWithBasicAuth(user: User?)

    fun setAuthenticatedWithTokenAuth(credentialsProvider: CredentialsProvider, user: User?)

    fun reloadConfigs(params: TrackingRequestParams?)

    fun sendLocationAsVerified(location: LocusLocation)

    fun clearAllData()
}
