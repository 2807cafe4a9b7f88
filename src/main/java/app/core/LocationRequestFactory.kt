/*
 * Builds a location update request that pairs the given location with a battery reading taken at
 * call time.
 */
package app.core

import android.content.Context
import sh.locus.lotr.model.Location
import sh.locus.lotr.model.LocationUpdateRequestWrapper

object LocationRequestFactory {

    fun createUpdateRequest(
        appContext: Context,
        location: Location
    ): LocationUpdateRequestWrapper {
        return LocationUpdateRequestWrapper()
            .location(location)
            .batteryStatus(DeviceHelper.getBatteryStatus(appContext))
    }
}
