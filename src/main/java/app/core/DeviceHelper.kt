/*
 * Gathers device facts and small shared helpers into one process-wide singleton: emulator and
 * API-level checks, battery readings, runtime permission checks, thread guards, SHA-256 hashing,
 * background execution and Rx disposal. It also holds two URLs and the database encryption flag
 * in memory, read and written through plain getters and setters. The list of required location
 * permissions is built lazily on first use, so checkPermissions tests the same set for the life of
 * the process.
 */
package app.core

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import androidx.core.app.ActivityCompat
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import retrofit2.HttpException
import sh.locus.lotr.model.BatteryStatus
import sh.locus.lotr.model.BatteryStatus.ChargingStatusEnum
import sh.locus.lotr.sdk.exception.MissingPermissionsException
import sh.locus.lotr.sdk.exception.NotAllowedOnMainThreadException

/**
 * Utility functions.
 */
object DeviceHelper {

    /**
     * Returns true if it is emulator
     */
    fun isEmulator(): Boolean {
        // A heuristic over Build fields where any single match counts. Because && binds tighter
        // than ||, the BRAND/DEVICE test passes only when both start with "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk" == Build.PRODUCT
    }

    /**
     * Returns battery status
     */
    fun getBatteryStatus(appContext: Context): BatteryStatus {
        // A null receiver registers nothing and returns the last sticky ACTION_BATTERY_CHANGED
        // intent, or null if there is none.
        val batteryIntent = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        return BatteryStatus().also { batteryStatus ->
            if (batteryIntent == null) return batteryStatus
            val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // The percentage uses integer division: level 45 of scale 100 gives 45, and level 3 of
            // scale 4 gives 75.
            batteryStatus.charge = level * 100 / scale
            batteryStatus.chargingStatus = batteryIntent.parseChargingStatus()
            batteryStatus.timestamp = System.currentTimeMillis()
            batteryStatus.expectedLife = -1
        }
    }

    /**
     * return True if system is Android O or above.
     */
    fun isAtLeastO() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * return True if system is Android P or above.
     */
    fun isAtLeastP() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /**
     * return True if system is lower or equal to Android P.
     */
    fun isAtMostP() = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P

    /**
     * return True if system is Android Q or above.
     */
    fun isAtLeastQ() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * return True if system is Android S or above.
     */
    fun isAtLeastS() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * Throws an exception if any of the required permissions is not granted.
     */
    fun checkPermissions(appContext: Context) {
        // Every missing permission is collected rather than stopping at the first, so the
        // exception names all of them.
        val missingPermissions = requiredPermissions.filter { !hasPermission(appContext, it) }
            .toTypedArray()
        if (missingPermissions.isNotEmpty()) throw MissingPermissionsException(missingPermissions)
    }

    /**
     * Returns true if permissions is granted
     */
    fun hasPermission(appContext: Context, permission: String): Boolean {
        return ActivityCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns True if called on the main thread
     */
    private fun isMainThread(): Boolean {
        return Looper.getMainLooper().thread == Thread.currentThread()
    }

    /**
     * Returns True if more than [ms] elapsed since [now]
     */
    fun isElapsed(now: Long, ms: Long): Boolean {
        // The comparison is strict: with now 1000 and ms 500, a current time of 1600 gives true
        // but exactly 1500 gives false.
        return System.currentTimeMillis() - now > ms
    }

    /**
     * Returns True if exception signals an unauthorized operation
     */
    fun isUnauthorized(e: Throwable): Boolean {
        return if (e is HttpException && e.message != null) {
            // Retrofit formats the message as "HTTP <code> <message>", so the spaced pattern
            // matches 401 or 403 in the code position, as in "HTTP 403 Forbidden", but not 404 or
            // 4010.
            Regex(" 40[13] ").containsMatchIn(e.message!!)
        } else {
            false
        }
    }

    /**
     * Returns hex-encoded sha-256 of [string]
     */
    fun sha256(string: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash: ByteArray = digest.digest(string.toByteArray(charset("UTF-8")))
            // Signum 1 makes the digest a positive number, so the hex has no minus sign. Leading
            // zero digits are dropped, so the result can be shorter than 64 characters.
            val number = BigInteger(1, hash)
            number.toString(16)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: UnsupportedEncodingException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Runs [action] on a background thread
     */
    fun runInBackground(action: () -> Unit) {
        // The work runs fire-and-forget on the Rx io scheduler. The Disposable is not returned, so
        // callers can neither cancel the work nor wait for it.
        Completable
            .fromRunnable {
                action()
            }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    /**
     * Checks if current thread is not main one, in not throws an exception
     */
    fun checkNotMainThread() {
        if (isMainThread()) {
            throw NotAllowedOnMainThreadException()
        }
    }

    /**
     * Disposes all subscriptions passed
     */
    fun disposeAll(vararg disposables: Disposable?) {
        disposables.forEach {
            // Null entries are skipped, so fields that were never assigned can be passed directly.
            it?.dispose()
        }
    }

    /**
     * These three values live only in this object's memory. Nothing here saves them, so they
     * return to their initial values when the process restarts.
     */
    private var primaryUrl: String = ""
    private var secondaryUrl: String = ""
    private var databaseEncryption: Boolean = false
    private val requiredPermissions by lazy { buildLocationPermissions() }

    fun getDatabaseEncryption(): Boolean {
        return databaseEncryption
    }

    fun setDatabaseEncryption(enabled: Boolean) {
        databaseEncryption = enabled
    }

    fun getPrimaryUrl(): String {
        return primaryUrl
    }

    fun setPrimaryUrl(url: String) {
        primaryUrl = url
    }

    fun getSecondaryUrl(): String {
        return secondaryUrl
    }

    fun setSecondaryUrl(url: String) {
        secondaryUrl = url
    }

    private fun buildLocationPermissions(): Array<String> {
        // Fine location is always required. From Android Q, where background location is a
        // separate permission, ACCESS_BACKGROUND_LOCATION is added as well.
        val permissions = mutableListOf(ACCESS_FINE_LOCATION)
        if (isAtLeastQ()) {
            permissions.add(ACCESS_BACKGROUND_LOCATION)
        }
        return permissions.toTypedArray()
    }

    private fun Intent.parseChargingStatus() =
        when (getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
            BatteryManager.BATTERY_PLUGGED_AC -> ChargingStatusEnum.PLUGGED_AC
            BatteryManager.BATTERY_PLUGGED_USB -> ChargingStatusEnum.PLUGGED_USB
            else -> when (getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL -> ChargingStatusEnum.CHARGING
                else -> ChargingStatusEnum.NONE
            }
        }
}
