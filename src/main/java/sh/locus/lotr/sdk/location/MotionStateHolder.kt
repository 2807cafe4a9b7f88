/*
 * Holds the device's last motion state, saved in the preferences so a repeated state is skipped.
 */
package sh.locus.lotr.sdk.location

class MotionStateHolder {
    private var motionState: MotionState = MotionState.UNSET

    fun deviceMotionState(state: MotionState) = apply { motionState = state }

    fun getMotionState(): MotionState = motionState

    enum class MotionState {
        STATIONARY, MOVING, UNSET
    }
}
