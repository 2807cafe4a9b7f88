/*
 * The tracking values LocationSubscriber reads: polling intervals and max wait in seconds, the
 * minimum change in metres and the time gaps in seconds. They come from the client app config's
 * location setting, with LocationSubscriber's own defaults where the config has none.
 */
package sh.locus.lotr.sdk.location

import sh.locus.lotr.model.ClientAppConfig

class LocationTrackingConfig(
    var quickGpsPollingInterval: Int = 10,
    var slowGpsPollingInterval: Int = 60,
    var gpsMaxWaitTime: Int = 30,
    var minChange: Int = 100,
    var maxTimeGap: Int = 60,
    var minTimeGap: Int = 5
) {
    companion object {
        fun fromClientAppConfig(clientAppConfig: ClientAppConfig?): LocationTrackingConfig {
            val setting = clientAppConfig?.locationSetting
            val defaults = LocationTrackingConfig()
            return LocationTrackingConfig(
                setting?.quickGpsPollingInterval ?: defaults.quickGpsPollingInterval,
                setting?.slowGpsPollingInterval ?: defaults.slowGpsPollingInterval,
                setting?.gpsMaxWaitTime ?: defaults.gpsMaxWaitTime,
                setting?.minChange ?: defaults.minChange,
                setting?.maxTimeGap ?: defaults.maxTimeGap,
                setting?.minTimeGap ?: defaults.minTimeGap
            )
        }
    }
}
