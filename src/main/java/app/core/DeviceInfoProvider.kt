/*
 * Produces a DeviceInfo whose device id stays stable across calls. The first call builds it from
 * the best available identifier plus Build fields and saves it through PreferencesManager; every
 * later call returns the saved copy. Identifiers are tried in a fixed order (IMEI, hashed serial,
 * ANDROID_ID, then a random UUID), and each is tagged with its source.
 */
package app.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import java.util.UUID
import sh.locus.lotr.model.DeviceInfo

internal class DeviceInfoProvider(
    private val appContext: Context,
    private val preferencesManager: PreferencesManager,
) {

    // public API
    fun getDeviceInfo(): DeviceInfo {
        // The saved value is returned as is, so a random UUID chosen once is not regenerated on
        // later calls.
        return preferencesManager.getDeviceInfo() ?: run {
            val (deviceId, deviceIdType) = resolveDeviceId()
            DeviceInfo()
                .deviceId(deviceId)
                .deviceIdType(deviceIdType)
                .deviceType("${Build.MANUFACTURER} ${Build.DEVICE} ${Build.MODEL}")
                .osName("android")
                .osVersion(Build.VERSION.RELEASE)
                .also { preferencesManager.saveDeviceInfo(it) }
        }
    }

    // public API
    fun saveDeviceInfo(deviceInfo: DeviceInfo) {
        preferencesManager.saveDeviceInfo(deviceInfo)
    }

    /**
     * The first non-empty candidate wins. Each getter returns an empty string rather than null
     * when its source is unavailable, so an empty result moves on to the next source.
     */
    private fun resolveDeviceId(): Pair<String, String> {
        getImei().let {
            if (!TextUtils.isEmpty(it)) {
                return Pair(it, "IMEI")
            }
        }
        getSerial().let {
            if (!TextUtils.isEmpty(it)) {
                return Pair(it, "SERIAL")
            }
        }
        getAndroidId().let {
            if (!TextUtils.isEmpty(it)) {
                return Pair(it, "ANDROID_ID")
            }
        }
        return Pair(UUID.randomUUID().toString(), "RANDOM_UUID")
    }

    /**
     * Gets IMEI. Requires READ_PHONE_STATE.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    private fun getImei(): String {
        // The IMEI is read only on Android P or lower and only when READ_PHONE_STATE is granted;
        // otherwise the result is empty.
        if (!DeviceHelper.isAtMostP() || !hasPhoneStatePermission()) {
            return ""
        }
        val telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            ?: return ""
        // The call is chosen by API level: getImei for slot 0 on O and above, getDeviceId for slot
        // 0 on M, and the single-slot deviceId before that.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            telephonyManager.getImei(0) ?: ""
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            telephonyManager.getDeviceId(0) ?: ""
        } else {
            telephonyManager.deviceId ?: ""
        }
    }

    /**
     * Gets serial number from build, hashes it
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    private fun getSerial(): String {
        if (!DeviceHelper.isAtMostP() || !hasPhoneStatePermission()) {
            return ""
        }

        return if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.P) {
            // The serial is hashed with sha256, so the id kept is a hex digest rather than the raw
            // serial.
            DeviceHelper.sha256(Build.getSerial())
        } else {
            @Suppress("DEPRECATION")
            Build.SERIAL?.let { serial ->
                DeviceHelper.sha256(serial)
            } ?: ""
        }
    }

    /**
     * Gets android ID.
     */
    @SuppressLint("HardwareIds")
    private fun getAndroidId(): String {
        return Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * Returns true if READ_PHONE_STATE permission is granted.
     */
    private fun hasPhoneStatePermission(): Boolean {
        return DeviceHelper.hasPermission(appContext, Manifest.permission.READ_PHONE_STATE)
    }
}
