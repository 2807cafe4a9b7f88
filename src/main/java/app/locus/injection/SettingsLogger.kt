/*
 * Gathers device settings (Wi-Fi, traffic, carrier, location mode and mobile data) and queues them
 * as a settings log request for later upload. logSettings starts from the preferences snapshot and
 * lets the Wi-Fi and carrier collectors add keys to that map. Each collector is guarded, so a
 * failure only logs an error. The map is serialized into an AppSettingsLogRequest, which is stored
 * through the DAO as a PendingUpdate of type 6 addressed to the user's settings log URL.
 */
package app.locus.injection

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.provider.Settings
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.TelephonyManager

import app.core.DeviceHelper
import app.core.JsonParser
import app.core.PreferencesManager
import app.db.PendingUpdate
import logging.EventLogger

import java.util.Date

import sh.locus.lotr.model.AppSettingsLogRequest
import sh.locus.lotr.sdk.ApiConfig
import sh.locus.lotr.sdk.db.AsyncUpdateDao

class SettingsLogger(
  private val appContext: Context,
  private val asyncUpdateDao: AsyncUpdateDao,
  private val preferencesManager: PreferencesManager,
  private val jsonParser: JsonParser
) {

  private fun collectWifiStatus(
    context: Context,
    map: MutableMap<String, Any?>
  ) {
    val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val wifiStatus = wifiManager.isWifiEnabled
    map["wifiStatus"] = wifiStatus
    val wifiInfo = wifiManager.connectionInfo
    if (wifiInfo != null) {
      map["wifiSupplicantState"] = wifiInfo.supplicantState.toString()
      map["wifiSSID"] = wifiInfo.ssid
    }

    val dataUsageReceived =
      formatMegabytes(TrafficStats.getUidRxBytes(context.applicationInfo.uid))
    val dataUsageSent =
      formatMegabytes(TrafficStats.getUidTxBytes(context.applicationInfo.uid))

    map["dataUsageReceived"] = dataUsageReceived
    map["dataUsageSent"] = dataUsageSent
  }

  private fun formatMegabytes(data: Long): String {
    // Divides by 1,048,576 (2^20); for example, 5,242,880 bytes gives "5.00 MB". String.format
    // uses the default locale, so the decimal separator may be a comma.
    val megabytes = data.toFloat() / 1_048_576
    return String.format("%.2f MB", megabytes)
  }

  private fun collectCarrierInfo(
    context: Context,
    map: MutableMap<String, Any?>
  ) {
    val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    if (manager != null) {
      var operatorName = manager.networkOperatorName
      // Falls back to the SIM operator name when the network operator name is blank.
      if (operatorName.isBlank()) {
        operatorName = manager.simOperatorName
      }
      map["carrierOperatorName"] = operatorName

      // Signal strength is read only with fine location permission. The first GSM, CDMA or LTE
      // cell in the list supplies its dBm, and 0 is written if no cell matches.
      if (DeviceHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
        var signalStrength = 0
        for (cellInfo in manager.allCellInfo) {
          if (cellInfo is CellInfoGsm) {
            signalStrength = cellInfo.cellSignalStrength.dbm
            break
          }
          else if (cellInfo is CellInfoCdma) {
            signalStrength = cellInfo.cellSignalStrength.dbm
            break
          }
          else if (cellInfo is CellInfoLte) {
            signalStrength = cellInfo.cellSignalStrength.dbm
            break
          }
        }
        map["carrierSignalStrength"] = signalStrength
      }
    }
  }

  private fun getLocationMode(context: Context): String {
    val service = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // On API 28 and later the single location switch can report off directly; otherwise, or if it
    // is on, the mode is inferred from which providers are enabled.
    if (DeviceHelper.isAtLeastP() && !service.isLocationEnabled) {
      return "LOCATION_MODE_OFF"
    }
    val providerGps: Boolean
    val providerNetwork: Boolean
    val providerPassive: Boolean
    try {
      providerGps = service.isProviderEnabled(LocationManager.GPS_PROVIDER)
      providerNetwork = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
      providerPassive = service.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
    }
    catch (se: SecurityException) {
      return "LOCATION_MODE_OFF"
    }

    // GPS plus network is checked first as high accuracy. A single provider on its own, such as
    // GPS only, falls through to LOCATION_MODE_OFF.
    if (providerGps && providerNetwork) {
      return "LOCATION_MODE_HIGH_ACCURACY"
    }
    else if (providerNetwork && providerPassive) {
      return "LOCATION_MODE_BATTERY_SAVING"
    }
    else if (providerGps && providerPassive) {
      return "LOCATION_MODE_SENSORS_ONLY"
    }
    return "LOCATION_MODE_OFF"
  }

  private fun isMobileDataEnabled(context: Context): Boolean {
    if (DeviceHelper.isEmulator()) {
      return true
    }
    val dataManager = context.getSystemService(
        Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    try {
      // Hidden API, read through reflection
      val dataMtd = dataManager.javaClass.getDeclaredMethod("getMobileDataEnabled")
      dataMtd.isAccessible = true
      return dataMtd.invoke(dataManager) as Boolean
    }
    catch (ex: Exception) {
      // If reflection fails, the global mobile_data setting is read instead, and a missing value
      // counts as enabled through the default of 1.
      val mobileDataEnabled = Settings.Global.getInt(
          context.contentResolver, "mobile_data", 1
      )
      return mobileDataEnabled == 1
    }
  }

  fun logSettings() {
    // Ensure the current user exists.
    val user = preferencesManager.getUser() ?: return

    // The snapshot map is the base that the collectors extend, so preference entries and device
    // fields end up in the same settings JSON.
    val connectionState = preferencesManager.snapshot().toMutableMap()
    try {
      collectWifiStatus(appContext, connectionState)
    }
    catch (e: Exception) {
      EventLogger.logError(e, "SettingsLogger - logSettings - collectConnectionState")
    }
    try {
      collectCarrierInfo(appContext, connectionState)
    }
    catch (e: Exception) {
      EventLogger.logError(e, "SettingsLogger - logSettings - collectCarrierInfo")
    }

    val request = AppSettingsLogRequest()
        .createdOn(Date())
        .appVersion(32)
        .locationMode(getLocationMode(appContext))
        .mobileData(isMobileDataEnabled(appContext))
        .unsentCount(asyncUpdateDao.count())
    val locus = preferencesManager.getLastKnownLocation()
    // Without a stored location, the capture time becomes the epoch (0).
    val locusTimestamp = locus?.timestamp ?: 0L

    val logRequest = request
        .locationLastCapturedOn(Date(locusTimestamp))
        .settings(jsonParser.toJson(connectionState))

    // The log is queued, not sent. Its payload is the whole request serialized as JSON, with the
    // settings JSON string nested inside it.
    asyncUpdateDao.insert(
        PendingUpdate(
            6,
            ApiConfig.userAppSettingsLogUrl(user.clientId, user.userId),
            null,
            jsonParser.toJson(logRequest)
        )
    )
  }
}
