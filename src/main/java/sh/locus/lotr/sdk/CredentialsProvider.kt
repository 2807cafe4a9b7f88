/*
 * Supplies an auth token on demand; it suspends and may return null.
 */
package sh.locus.lotr.sdk

interface CredentialsProvider {
    suspend fun getToken(): String?
}
