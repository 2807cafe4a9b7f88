/*
 * Carries clientId and userId, while getAuthorizationHeader always returns an empty string.
 */
package sh.locus.lotr.sdk.auth

/**
 * Used when no authorization header is sent; only carries the clientId and userId.
 */
internal class TokenAuthParams(
    clientId: String,
    userId: String
) : AuthParams(clientId, userId) {
        override fun getAuthorizationHeader(): String {
        return ""
    }
}
