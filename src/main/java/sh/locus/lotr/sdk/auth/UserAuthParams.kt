/*
 * Builds a Basic header whose user part is the combined identifier: clientId c1, userId u1 and
 * password pw encode "c1/u1:pw".
 */
package sh.locus.lotr.sdk.auth

/**
 * Authenticates a specific user with the combined `{clientId}/{userId}` identifier and a password
 */
class UserAuthParams(
    clientId: String,
    userId: String,
    private val password: String
) : AuthParams(clientId, userId) {

    override fun getAuthorizationHeader(): String {
        return "Basic " + encodeBase64("$combinedUserId:$password")
    }
}
