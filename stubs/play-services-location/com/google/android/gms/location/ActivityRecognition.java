// Stand-in for the Google Play services class ActivityRecognition: makes the
// ActivityRecognitionClient that keeps its state locally, because Play services is not on this
// machine.
package com.google.android.gms.location;

import android.content.Context;

public final class ActivityRecognition {
    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
