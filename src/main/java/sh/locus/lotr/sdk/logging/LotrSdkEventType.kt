/*
 * Categories for SDK events, ranging from routine logging to authentication problems.
 */
package sh.locus.lotr.sdk.logging

import androidx.annotation.Keep

@Keep
enum class LotrSdkEventType {
    VERBOSE,

    ERROR,

    WARNING,

    PASSWORD_EXPIRED,

    AUTH_FAILURE
}
