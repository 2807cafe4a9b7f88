/*
 * Carries one SDK log or status event: its type, text and an optional cause.
 */
package sh.locus.lotr.sdk.logging

import androidx.annotation.Keep

@Keep
class LotrSdkEvent(
    val type: LotrSdkEventType,
    val message: String,
    val throwable: Throwable? = null
)
