/*
 * Holds the notification channel id, channel name and title string resource for tracking.
 * Instances are made through Builder, which fills in defaults, and can be passed between Android
 * components as a Parcelable.
 */
package sh.locus.lotr.sdk

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes

class TrackingRequestParams private constructor(
  val channelId: String,
  val channelName: String,
  @StringRes val titleResId: Int
) : Parcelable {

  /**
   * Each setter returns the builder so calls can be chained; setting null is the same as not
   * setting.
   */
  class Builder {
    private var notificationChannelId: String? = null
    private var notificationChannelName: String? = null
    private var notificationTitleText: Int? = null

    fun setNotificationChannelId(notificationChannelId: String?) = apply { this.notificationChannelId = notificationChannelId }
    fun setNotificationChannelName(notificationChannelName: String?) = apply { this.notificationChannelName = notificationChannelName }
    fun setNotificationTitleText(@StringRes notificationTitleText: Int?) = apply { this.notificationTitleText = notificationTitleText }

    /**
     * Every unset value falls back to a default, so build never fails; e.g. setting only the
     * channel id keeps the default channel name and title resource.
     */
    fun build() = TrackingRequestParams(
      notificationChannelId ?: "LocusTracking",
      notificationChannelName ?: "LocusTracking Channel",
      notificationTitleText ?: R.string.title_tracking_notification
    )
  }

  /**
   * Reads id, name and title in the exact order writeToParcel writes them; a null string read back
   * becomes empty.
   */
  private constructor(parcel: Parcel) : this(
    parcel.readString() ?: "",
    parcel.readString() ?: "",
    parcel.readInt()
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(channelId)
    parcel.writeString(channelName)
    parcel.writeInt(titleResId)
  }

  override fun describeContents(): Int = 0

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<TrackingRequestParams> = object : Parcelable.Creator<TrackingRequestParams> {
      override fun createFromParcel(parcel: Parcel): TrackingRequestParams = TrackingRequestParams(parcel)

      override fun newArray(size: Int): Array<TrackingRequestParams?> = arrayOfNulls(size)
    }
  }
}
