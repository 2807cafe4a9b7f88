/*
 * Supplies the shared base for request credentials. Each subclass builds the Authorization header
 * value from the two stored ids, using encodeBase64 and the combined `{clientId}/{userId}` form,
 * which is rebuilt on every read and reversed by splitCombinedUserId.
 */
package sh.locus.lotr.sdk.auth

import android.util.Base64

/**
 * Base class for parameters used to authorize network requests
 * @property clientId the clientId used to authenticate the request
 * @property userId the userId used (if applicable) to authenticate the request
 */
abstract class AuthParams(val clientId: String, val userId: String) {

    /**
     * Value for the `Authorization` header of a request
     */
    abstract fun getAuthorizationHeader(): String

    /**
     * The `{clientId}/{userId}` combined identifier
     */
    val combinedUserId: String
        get() = "$clientId/$userId"

    internal companion object {
        /**
         * Helper to split out the userId from the clientId.
         * @param combinedUserId the `{clientId}/{userId}` combined identifier
         * @return a list containing `{clientId, userId}`
         */
        fun splitCombinedUserId(combinedUserId: String): List<String> {
            // Splits at every slash, so a string without one gives a single element and "c1/u/2"
            // gives three: [c1, u, 2].
            return combinedUserId.split('/')
        }
    }

    /**
     * Encodes the UTF-8 bytes of [token] as Base64 without line wrapping
     */
    fun encodeBase64(token: String): String {
        // NO_WRAP keeps line breaks out of the output, which must fit in a single header value.
        return Base64.encodeToString(token.toByteArray(), Base64.NO_WRAP)
    }
}
