/*
 * Persists SDK state as JSON strings in SharedPreferences, one fixed key per object, with an
 * in-memory map in front. Saves go through putObject, which updates the map and the stored JSON
 * together. Reads check the map first, then parse the stored JSON and put the result back in the
 * map, so later reads skip parsing. Client app config and the DB key bypass the map and are read
 * from storage every time. From Android M the store is EncryptedSharedPreferences with a Keystore
 * master key; below M it is a plain private preferences file.
 */
package app.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.util.UUID
import sh.locus.lotr.model.ClientAppConfig
import sh.locus.lotr.model.DeviceInfo
import sh.locus.lotr.model.Location
import sh.locus.lotr.model.User
import sh.locus.lotr.sdk.location.LocationTrackingConfig
import sh.locus.lotr.sdk.location.MotionStateHolder
import sh.locus.lotr.sdk.network.ContextParams

/**
 * Used for persisting & restoring objects locally.
 *
 */
class PreferencesManager(
    appContext: Context,
    private val jsonParser: JsonParser
) {

    // cache
    private val cache: MutableMap<String, Any> = mutableMapOf()

    // prefs
    private val prefs: SharedPreferences =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) appContext.getSharedPreferences(
            "locus-lotr-sdk",
            Context.MODE_PRIVATE
        ) else EncryptedSharedPreferences.create(
            "locus-lotr-sdk-prefs",
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
            appContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    /**
     * The cache is set before the write. apply() commits to disk asynchronously, so the cached
     * object is visible immediately, before the write lands.
     */
    private fun putObject(key: String, obj: Any) {
        cache[key] = obj
        writeString(key, jsonParser.toJson(obj))
    }

    private fun writeString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    private fun readString(key: String): String? {
        return prefs.getString(key, null)
    }

    /**
     * The first call generates a UUID and stores it; later calls return that stored value.
     * clearAll does not remove this key.
     */
    fun getOrCreateDbKey(): String {
        val existing = readString(DB_KEY)
        if (existing == null) {
            return UUID.randomUUID().toString().also { candidate ->
                writeString(DB_KEY, candidate)
            }
        }
        return existing
    }

    fun saveNetworkParams(contextParams: ContextParams) {
        putObject(NETWORK_PARAMS, contextParams)
    }

    // public API
    fun getNetworkParams(): ContextParams? {
        // The as? cast yields null for a missing or differently typed entry, which sends the read
        // to storage. Jackson parse errors propagate to the caller.
        return cache[NETWORK_PARAMS] as? ContextParams ?: readString(NETWORK_PARAMS)?.let {
            jsonParser.getObjectMapper().readValue(it, ContextParams::class.java)
        }?.also {
            cache[NETWORK_PARAMS] = it
        }
    }

    /**
     * This write does not touch the cache, so getClientAppConfig always parses a fresh object from
     * storage.
     */
    fun saveClientAppConfig(clientAppConfig: ClientAppConfig) {
        writeString(CLIENT_APP_CONFIG, jsonParser.toJson(clientAppConfig))
    }

    // public API
    fun getClientAppConfig(): ClientAppConfig? {
        return readString(CLIENT_APP_CONFIG)?.let {
            jsonParser.getObjectMapper().readValue(it, ClientAppConfig::class.java)
        }
    }

    fun saveUser(user: User) {
        putObject(USER, user)
    }

    // public API
    fun getUser(): User? {
        return cache[USER] as? User ?: readString(USER)?.let {
            jsonParser.getObjectMapper().readValue(it, User::class.java)
        }?.also {
            cache[USER] = it
        }
    }

    fun saveLastKnownLocation(location: Location) {
        putObject(LAST_KNOWN_LOCATION, location)
    }

    // public API
    fun getLastKnownLocation(): Location? {
        return cache[LAST_KNOWN_LOCATION] as? Location ?: readString(LAST_KNOWN_LOCATION)?.let {
            jsonParser.getObjectMapper().readValue(it, Location::class.java)
        }?.also {
            cache[LAST_KNOWN_LOCATION] = it
        }
    }

    fun saveLastUploadedLocation(location: Location) {
        putObject(LAST_UPLOADED_LOCATION, location)
    }

    // public API
    fun getLastUploadedLocation(): Location? {
        return cache[LAST_UPLOADED_LOCATION] as? Location ?: readString(LAST_UPLOADED_LOCATION)?.let {
            jsonParser.getObjectMapper().readValue(it, Location::class.java)
        }?.also {
            cache[LAST_UPLOADED_LOCATION] = it
        }
    }

    fun saveActivityRecognitionState(activityRecognitionState: MotionStateHolder) {
        putObject(ACTIVITY_RECOGNITION_STATE, activityRecognitionState)
    }

    // public API
    fun getActivityRecognitionState(): MotionStateHolder? {
        return cache[ACTIVITY_RECOGNITION_STATE] as? MotionStateHolder ?: readString(ACTIVITY_RECOGNITION_STATE)?.let {
            jsonParser.getObjectMapper().readValue(it, MotionStateHolder::class.java)
        }?.also {
            cache[ACTIVITY_RECOGNITION_STATE] = it
        }
    }

    // public API
    fun getDeviceInfo(): DeviceInfo? {
        return cache[DEVICE_INFO] as? DeviceInfo ?: readString(DEVICE_INFO)?.let {
            jsonParser.getObjectMapper().readValue(it, DeviceInfo::class.java)
        }?.also {
            cache[DEVICE_INFO] = it
        }
    }

    fun saveDeviceInfo(deviceInfo: DeviceInfo) {
        putObject(DEVICE_INFO, deviceInfo)
    }

    // public API
    fun saveLocationTrackingConfig(locationTrackingConfig: LocationTrackingConfig) {
        putObject(LOCATION_TRACKING_CONFIG, locationTrackingConfig)
    }

    // public API
    fun getLocationTrackingConfig(): LocationTrackingConfig? {
        return cache[LOCATION_TRACKING_CONFIG] as? LocationTrackingConfig ?: readString(LOCATION_TRACKING_CONFIG)?.let {
            jsonParser.getObjectMapper().readValue(it, LocationTrackingConfig::class.java)
        }?.also {
            cache[LOCATION_TRACKING_CONFIG] = it
        }
    }

    /**
     * Removes seven keys in one batched edit applied asynchronously. DB_KEY and
     * LOCATION_TRACKING_CONFIG are not among them.
     */
    fun clearAll() {
        // Cached objects would otherwise outlive the stored ones; all of them can be read again.
        cache.clear()
        prefs.edit()
            .remove(NETWORK_PARAMS)
            .remove(CLIENT_APP_CONFIG)
            .remove(LAST_KNOWN_LOCATION)
            .remove(USER)
            .remove(LAST_UPLOADED_LOCATION)
            .remove(ACTIVITY_RECOGNITION_STATE)
            .remove(DEVICE_INFO)
            .apply()
    }

    // public API
    fun snapshot(): Map<String, Any?> {
        // Network params and user are reported only as SET or NULL, not by their contents. The
        // other getters run normally and fill the cache as a side effect, and the client config
        // appears in sanitized form.
        return mapOf<String, Any?>(
            NETWORK_PARAMS to presenceLabel(NETWORK_PARAMS),
            USER to presenceLabel(USER),
            LAST_KNOWN_LOCATION to getLastKnownLocation(),
            LAST_UPLOADED_LOCATION to getLastUploadedLocation(),
            ACTIVITY_RECOGNITION_STATE to getActivityRecognitionState(),
            DEVICE_INFO to getDeviceInfo(),
            CLIENT_APP_CONFIG to getSanitizedClientConfig(),
        )
    }

    private fun presenceLabel(key: String): String {
        // This reads storage rather than the cache and never parses, so a stored value that would
        // fail to parse still reports SET.
        return if (readString(key) != null) "SET" else "NULL"
    }

    // stored client config with the Skyhook key removed, or null if missing or unreadable
    private fun getSanitizedClientConfig(): ClientAppConfig? {
        // Any exception from reading or parsing yields null instead of failing the whole snapshot.
        val clientConfig = try {
            getClientAppConfig()
        } catch (e: Exception) {
            null
        } ?: return null
        // getClientAppConfig parses a new object on each call, so clearing skyhookKey here changes
        // only this copy, not the stored config.
        clientConfig.locationSetting?.skyhookKey = null
        return clientConfig
    }

    companion object {
        /**
         * These strings are the storage keys, so renaming one leaves data saved under the old name
         * unread.
         */
        private const val DB_KEY = "DB_KEY"
        private const val NETWORK_PARAMS = "NETWORK_PARAMS"
        private const val CLIENT_APP_CONFIG = "CLIENT_APP_CONFIG"
        private const val LAST_KNOWN_LOCATION = "LAST_KNOWN_LOCATION"
        private const val LAST_UPLOADED_LOCATION = "LAST_UPLOADED_LOCATION"
        private const val USER = "USER"
        private const val ACTIVITY_RECOGNITION_STATE = "ACTIVITY_RECOGNITION_STATE"
        private const val LOCATION_TRACKING_CONFIG = "LOCATION_TRACKING_CONFIG"
        private const val DEVICE_INFO = "DEVICE_INFO"
    }
}
