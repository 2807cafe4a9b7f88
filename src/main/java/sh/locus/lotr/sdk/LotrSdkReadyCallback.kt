/*
 * Reports whether initialization authenticated or failed with a LotrSdkError.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.sdk.exception.LotrSdkError

interface LotrSdkReadyCallback {
    fun onAuthenticated()

    fun onError(error: LotrSdkError)
}
