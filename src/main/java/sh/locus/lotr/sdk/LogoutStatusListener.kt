/*
 * Receives the outcome of LotrSdkManager.logout(), either success or failure.
 */
package sh.locus.lotr.sdk

interface LogoutStatusListener {
    fun onSuccess()
    fun onFailure()
}
