/*
 * Holds one queued API update and turns it into a BulkUpdate. The numeric type is mapped through
 * BulkUpdateTypes, and each conversion is stamped with a fresh message ID.
 */
package app.db

import sh.locus.lotr.model.BulkUpdate

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class PendingUpdate(
  val type: Int,
  val url: String,
  val entityId: String?,
  val payload: String,
  val id: Int = 0,
  val timestampMillis: Long = System.currentTimeMillis()
) {

  fun toBulkUpdate(): BulkUpdate {
    // The ID is the time of conversion, not timestampMillis. It is formatted in UTC with
    // milliseconds and used as both id and messageId.
    val messageId = isoFormat.format(Date())
    return BulkUpdate()
        .updateType(BulkUpdateTypes.fromCode(type))
        .url(url)
        .payload(payload)
        .id(messageId)
        .messageId(messageId)
  }

  companion object {

    private val isoFormat: SimpleDateFormat =
      SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS\'+00:00\'", Locale.ENGLISH).apply {
        timeZone = TimeZone.getTimeZone("UTC")
      }
  }
}
