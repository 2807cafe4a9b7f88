// Stand-in for the Google Play services class ActivityTransitionEvent: one transition the host
// (playing the device) reports, because Play services is not on this machine.
package com.google.android.gms.location;

import java.io.Serializable;

public final class ActivityTransitionEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int activityType;
    private final int transitionType;
    private final long elapsedRealTimeNanos;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.elapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public long getElapsedRealTimeNanos() {
        return elapsedRealTimeNanos;
    }
}
