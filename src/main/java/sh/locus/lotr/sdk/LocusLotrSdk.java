/*
 * Static entry point to the SDK that forwards calls to one LotrSdkManager held in a static field.
 * The init overloads and setContext fetch the LotrSdkImpl for the application context, store it,
 * and start basic or token authentication. Most other calls go through requireInitialized, which
 * throws IllegalStateException until one of those has run. A successful logout clears the field
 * again, so getSdkState reports NOT_INITIALIZED and later calls throw until the next init. Base
 * URLs, the database encryption flag, clearAllData, device info and the event stream work without
 * initialization.
 */
package sh.locus.lotr.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.core.DeviceHelper;
import io.reactivex.Observable;

import logging.EventLogger;
import sh.locus.lotr.model.DeviceInfo;
import sh.locus.lotr.model.User;
import sh.locus.lotr.sdk.auth.AuthParams;
import sh.locus.lotr.sdk.auth.ClientAuthParams;
import sh.locus.lotr.sdk.auth.TokenAuthParams;
import sh.locus.lotr.sdk.auth.UserAuthParams;
import sh.locus.lotr.sdk.logging.LotrSdkEvent;

public final class LocusLotrSdk {

  /**
   * Null before init or setContext and after a successful logout; every init and setContext call
   * replaces any earlier value.
   */
  private static LotrSdkManager instance;

  /**
   * Stores both URLs on the DeviceHelper singleton without touching the manager, so it can run
   * before init.
   */
  public static void setBaseUrls(String primaryUrl, String secondaryUrl) {
    DeviceHelper.INSTANCE.setPrimaryUrl(primaryUrl);
    DeviceHelper.INSTANCE.setSecondaryUrl(secondaryUrl);
  }

  /**
   * Forwards the flag to DeviceHelper.setDatabaseEncryption; no manager is needed.
   */
  public static void setDatabaseEncryption(boolean enabled) {
    DeviceHelper.INSTANCE.setDatabaseEncryption(enabled);
  }

  /**
   * Initializes the sdk and reports the current status through {@link LotrSdkReadyCallback}
   * @param userAuthParams {@link UserAuthParams}
   * @param callback {@link LotrSdkReadyCallback}
   */
  public static void init(@NonNull Context context, @NonNull UserAuthParams userAuthParams,
                          @NonNull LotrSdkReadyCallback callback) {
    // Defaults performInitialDataSync to true; the ClientAuthParams overload does the same.
    init(context, userAuthParams, true, callback);
  }

  /**
   * Initializes the sdk and reports the current status through {@link LotrSdkReadyCallback}
   * @param userAuthParams {@link UserAuthParams}
   * @param callback {@link LotrSdkReadyCallback}
   */
  public static void init(@NonNull Context context, @NonNull UserAuthParams userAuthParams,
                          boolean performInitialDataSync,
                          @NonNull LotrSdkReadyCallback callback) {
    // Using the application context keeps the stored manager from holding an Activity or another
    // short-lived context.
    instance = LotrSdkImpl.getInstance(context.getApplicationContext());
    instance.initializeWithBasicAuth(userAuthParams, performInitialDataSync, callback);
  }

  /**
   * Initializes the sdk and reports the current status through {@link LotrSdkReadyCallback}
   * @param clientAuthParams {@link ClientAuthParams}
   * @param callback {@link LotrSdkReadyCallback}
   */
  public static void init(@NonNull Context context, @NonNull ClientAuthParams clientAuthParams,
                          @NonNull LotrSdkReadyCallback callback) {
    init(context, clientAuthParams, true, callback);
  }

  /**
   * Initializes the sdk and reports the current status through {@link LotrSdkReadyCallback}
   * @param clientAuthParams {@link ClientAuthParams}
   * @param callback {@link LotrSdkReadyCallback}
   */
  public static void init(@NonNull Context context, @NonNull ClientAuthParams clientAuthParams,
                          boolean performInitialDataSync,
                          @NonNull LotrSdkReadyCallback callback) {
    instance = LotrSdkImpl.getInstance(context.getApplicationContext());
    // Client credentials go through the same basic-auth path as user credentials, and the overload
    // alone picks the parameter type.
    instance.initializeWithBasicAuth(clientAuthParams, performInitialDataSync, callback);
  }

  /**
   * Initializes the sdk and reports the current status through {@link LotrSdkReadyCallback}
   * @param context application context
   * @param tokenAuthParams {@link TokenAuthParams}
   * @param callback {@link LotrSdkReadyCallback}
   */
  public static void init(@NonNull Context context, @NonNull TokenAuthParams tokenAuthParams,
                          @NonNull CredentialsProvider credentialsProvider,
                          boolean performInitialDataSync,
                          @NonNull LotrSdkReadyCallback callback) {
    instance = LotrSdkImpl.getInstance(context.getApplicationContext());
    // The CredentialsProvider is handed to the manager along with the token parameters and is not
    // kept here.
    instance.initializeWithTokenAuth(tokenAuthParams, credentialsProvider, performInitialDataSync, callback);
  }

  public static void startTracking(@NonNull TrackingListener trackingListener,
                                   @Nullable TrackingRequestParams trackingRequestParams) {
    // Throws IllegalStateException before any init or setContext call, or after a successful
    // logout.
    requireInitialized();
    instance.startTracking(trackingListener, trackingRequestParams);
  }

  public static void stopTracking() {
    requireInitialized();
    instance.stopTracking();
  }

  @Nullable
  public static LocusLocation getLastKnownLocation() {
    requireInitialized();
    return instance.getLastKnownLocation();
  }

  public static void sendLocationAsVerified(LocusLocation verifiedLocation) {
    requireInitialized();
    instance.sendLocationAsVerified(verifiedLocation);
  }

  public static void logout(boolean cleanCache, @NonNull LogoutStatusListener logoutStatusListener) {
    // Defaults forceSync to true.
    logout(cleanCache, true, logoutStatusListener);
  }

  public static void logout(boolean cleanCache, boolean forceSync,
      @NonNull LogoutStatusListener logoutStatusListener) {
    requireInitialized();
    // The caller's listener is wrapped so the static field can be cleared before success is
    // reported.
    instance.logout(cleanCache, forceSync, new LogoutStatusListener() {
      @Override
      public void onSuccess() {
        // Clearing the field makes later calls fail fast in requireInitialized and makes
        // getSdkState return NOT_INITIALIZED; on failure the manager stays in place.
        LocusLotrSdk.instance = null;
        logoutStatusListener.onSuccess();
      }

      @Override
      public void onFailure() {
        logoutStatusListener.onFailure();
      }
    });
  }

  @Nullable
  public static LocusLocation getLastUploadedLocation() {
    requireInitialized();
    return instance.getLastUploadedLocation();
  }

  public static void forceSyncData() {
    requireInitialized();
    instance.forceSyncData();
  }

  /**
   * The sdk could be in any state based on the operation
   * @see LocusLotrSdkState
   */
  public static LocusLotrSdkState getSdkState() {
    // Reads the field into a local once, so a logout that clears it between the null check and
    // getState cannot cause a NullPointerException.
    LotrSdkManager manager = instance;
    return manager == null ? LocusLotrSdkState.NOT_INITIALIZED : manager.getState();
  }

  public static void updateAuthParams(AuthParams authParams) {
    requireInitialized();
    instance.updateAuthParams(authParams);
  }

  public static AsyncUpdatesManager beginAsyncUpdateInsertion() {
    requireInitialized();
    return instance.beginAsyncUpdateInsertion();
  }

  public static String  addTaskFileUpload(String taskId, String fileName, String filePath, String senderReference) {
    requireInitialized();
    return instance.addTaskFileUpload(senderReference, taskId, fileName, filePath);
  }

  public static String addTourFileUpload(String tourId, String fileName, String filePath, String senderReference) {
    requireInitialized();
    return instance.addTourFileUpload(senderReference, tourId, fileName, filePath);
  }

  /**
   * Marked WorkerThread, so callers should run these count queries off the main thread.
   */
  @WorkerThread
  public static int getAsyncUpdateTotalCount() {
    requireInitialized();
    return instance.getAsyncUpdateTotalCount();
  }

  @WorkerThread
  public static int getAsyncUpdateCountByTask(String taskId) {
    requireInitialized();
    return instance.getAsyncUpdateCountByTask(taskId);
  }

  @WorkerThread
  public static int getTaskFileUploadTotalCount() {
    requireInitialized();
    return instance.getTaskFileUploadTotalCount();
  }

  public static void setContext(Context context, @Nullable User user) {
    // Stores the manager and marks it authenticated with basic auth for the given User, which may
    // be null; no authentication parameters are passed.
    instance = LotrSdkImpl.getInstance(context.getApplicationContext());
    instance.setAuthenticatedWithBasicAuth(user);
  }

  public static void setContext(Context context, CredentialsProvider credentialsProvider, @Nullable User user) {
    // Token-auth counterpart of the previous overload; the CredentialsProvider goes to the manager
    // together with the optional User.
    instance = LotrSdkImpl.getInstance(context.getApplicationContext());
    instance.setAuthenticatedWithTokenAuth(credentialsProvider, user);
  }

  public static void reloadConfigs(@Nullable TrackingRequestParams trackingRequestParams) {
    requireInitialized();
    instance.reloadConfigs(trackingRequestParams);
  }

  /**
   * Clears all sdk data
   */
  public static void clearAllData(Context context) {
    // the sdk does not need to be initialized to run this method
    LotrSdkImpl.getInstance(context.getApplicationContext()).clearAllData();
  }

  /**
   * Returns EventLogger's static subject rather than anything on the manager, so it works before
   * init.
   */
  public static Observable<LotrSdkEvent> getSdkEventsObservable() {
    return EventLogger.getObservable();
  }

  /**
   * Gets current device settings
   */
  @NonNull
  public static DeviceInfo getDeviceInfo(Context context) {
    // Fetches LotrSdkImpl for the application context on each call without storing it in the
    // field, so reading device info neither needs nor performs initialization.
    return LotrSdkImpl.getInstance(context.getApplicationContext()).buildDeviceInfo();
  }

  /**
   * Update device settings
   */
  public static void updateDeviceInfo(Context context, DeviceInfo deviceInfo) {
    // Like getDeviceInfo, this bypasses the stored field and requireInitialized.
    LotrSdkImpl sdk = LotrSdkImpl.getInstance(context.getApplicationContext());
    sdk.saveDeviceInfo(deviceInfo);
  }

  private static void requireInitialized() {
    // This is only a null check, so a manager in any state, including one still initializing,
    // passes.
    if (instance == null) {
      throw new IllegalStateException("init() must be called");
    }
  }

}
