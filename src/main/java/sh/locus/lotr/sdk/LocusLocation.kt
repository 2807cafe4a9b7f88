/*
 * Holds one location fix and converts it to and from the API model Location and to
 * android.location.Location. It also builds a multi-line text form of the fix.
 */
package sh.locus.lotr.sdk

import android.location.Location
import java.util.Date

data class LocusLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val provider: String,
    val timestamp: Long,
    val speed: Float,
    val direction: Float,
    val gpsEnabled: Boolean
) {
    companion object {
        fun fromLocation(location: sh.locus.lotr.model.Location) = LocusLocation(
            location.lat.toDouble(), location.lng.toDouble(),
            location.accuracy.toDouble(), location.provider,
            location.timestamp.toLong(), location.speed.toFloat(),
            location.direction.toFloat(), location.gpsEnabled
        )
    }

    fun toLocation(): sh.locus.lotr.model.Location = sh.locus.lotr.model.Location().apply {
        lat = latitude
        lng = longitude
        accuracy = this@LocusLocation.accuracy
        provider = this@LocusLocation.provider
        timestamp = this@LocusLocation.timestamp
        speed = this@LocusLocation.speed
        direction = this@LocusLocation.direction
        gpsEnabled = this@LocusLocation.gpsEnabled
    }

    /**
     * Accuracy narrows from Double to Float, so 12.5 becomes 12.5f and any extra precision is
     * lost. Direction becomes bearing, and gpsEnabled is dropped because Android's Location has no
     * such field.
     */
    fun toAndroidLocation(): Location {
        val mLocation = Location(provider)
        mLocation.latitude = this.latitude
        mLocation.longitude = this.longitude
        mLocation.accuracy = this.accuracy.toFloat()
        mLocation.time = this.timestamp
        mLocation.speed = this.speed
        mLocation.bearing = direction
        return mLocation
    }

    /**
     * Writes one label per line with no trailing newline. The timestamp is read as epoch
     * milliseconds and rendered by Date.toString in the device's default time zone.
     */
    fun toIndentedString(): String {
        val sb = StringBuilder()
        sb.append("latitude: ").append(latitude).append("\n")
        sb.append("lng: ").append(longitude).append("\n")
        sb.append("accuracy: ").append(accuracy).append("\n")
        sb.append("provider: ").append(provider).append("\n")
        sb.append("timestamp: ").append(Date(timestamp).toString()).append("\n")
        sb.append("speed: ").append(speed).append("\n")
        sb.append("direction: ").append(direction).append("\n")
        sb.append("gpsEnabled: ").append(gpsEnabled)
        return sb.toString()
    }
}
