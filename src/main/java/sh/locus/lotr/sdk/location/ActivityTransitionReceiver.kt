/*
 * Turns activity-recognition broadcasts into motion states. Each intent is parsed for transition
 * events, the newest event is mapped to STATIONARY or MOVING, and that state is pushed to the
 * shared activityEvents stream of MotionPublishers.
 */
package sh.locus.lotr.sdk.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import javax.inject.Inject
import sh.locus.lotr.sdk.LotrSdkImpl
import sh.locus.lotr.sdk.location.MotionStateHolder.MotionState

class ActivityTransitionReceiver : BroadcastReceiver() {

    @Inject
    lateinit var publishers: MotionPublishers

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        // Field injection runs on every broadcast, so publishers can only be used after this line.
        LotrSdkImpl.getInstance(context).component.injectActivityReceiver(this)

        val result = ActivityTransitionResult.extractResult(intent)
        // Only the last transition counts. A missing result or an empty list gives null, and then
        // nothing is published.
        val event = result?.transitionEvents?.lastOrNull()
        val state = when (event?.activityType) {
            DetectedActivity.STILL -> MotionState.STATIONARY
            DetectedActivity.ON_BICYCLE -> MotionState.MOVING
            DetectedActivity.RUNNING -> MotionState.MOVING
            DetectedActivity.IN_VEHICLE -> MotionState.MOVING
            DetectedActivity.WALKING -> MotionState.MOVING
            // Any other activity type maps to null and is ignored.
            DetectedActivity.ON_FOOT -> MotionState.MOVING
            else -> null
        }

        if (state != null) {
            publishers.activityEvents.onNext(state)
        }
    }
}
