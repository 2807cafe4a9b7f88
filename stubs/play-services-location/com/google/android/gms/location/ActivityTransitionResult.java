// Stand-in for the Google Play services class ActivityTransitionResult: carried as a
// Serializable extra (key EXTRA) in the broadcast intent the host fires, because Play services
// is not on this machine.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ActivityTransitionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Intent extra key the host writes with intent.putExtra(EXTRA, result). */
    public static final String EXTRA = "com.google.android.gms.location.ActivityTransitionResult";

    private final ArrayList<ActivityTransitionEvent> transitionEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        this.transitionEvents = new ArrayList<>(transitionEvents);
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return Collections.unmodifiableList(transitionEvents);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    @SuppressWarnings("deprecation")
    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        Object value = intent.getSerializableExtra(EXTRA);
        return value instanceof ActivityTransitionResult ? (ActivityTransitionResult) value : null;
    }
}
