/*
 * Builds a Basic header from the pair clientId:password, for example "c1:pw"; userId is not part
 * of it.
 */
package sh.locus.lotr.sdk.auth

/**
 * Authenticates with the clientId and a password
 */
internal class ClientAuthParams(
    clientId: String,
    userId: String,
    private val password: String
) : AuthParams(clientId, userId) {

    override fun getAuthorizationHeader(): String {
        return "Basic " + encodeBase64("$clientId:$password")
    }
}
