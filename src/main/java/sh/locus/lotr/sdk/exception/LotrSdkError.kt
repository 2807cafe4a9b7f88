/*
 * Carries an error message, a Code category and an optional cause. It is a plain value, not a
 * Throwable, so it is passed around rather than thrown.
 */
package sh.locus.lotr.sdk.exception

/**
 * SDK error class
 *
 * - See [Code] for error codes
 */
class LotrSdkError (
    val message: String,
    val code: Code,
    val throwable: Throwable? = null
) {

    /**
     * Takes the message from the throwable, or an empty string when it has none, and keeps the
     * throwable as the cause.
     */
    constructor(throwable: Throwable, code: Code): this(
        throwable.message ?: "",
        code,
        throwable
    )

    enum class Code {
        BAD_AUTH,
        SERVER_ERROR,
        ACTIVITY_RECOGNITION_FAILURE,
        RESOLVABLE_API_EXCEPTION,
        FUSED_LOCATION_SETTING_ERROR,
        MISSING_PERMISSIONS,
        FUSED_LOCATION_NOT_AVAILABLE,
        SYNC_ERROR
    }
}
