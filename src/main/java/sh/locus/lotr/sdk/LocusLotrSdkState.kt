/*
 * Lists the SDK lifecycle states reported by LotrSdkManager.getState().
 */
package sh.locus.lotr.sdk

enum class LocusLotrSdkState {
    NOT_INITIALIZED, AUTHENTICATED, TRACKING
}
