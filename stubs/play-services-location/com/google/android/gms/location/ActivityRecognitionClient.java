// Stand-in for the Google Play services class ActivityRecognitionClient: keeps the registered
// PendingIntent and request in static state for the host (playing the device) to read and fire,
// because Play services is not on this machine.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {
    private static PendingIntent registeredIntent;
    private static ActivityTransitionRequest registeredRequest;

    ActivityRecognitionClient(Context context) {
    }

    public Task<Void> requestActivityTransitionUpdates(
            ActivityTransitionRequest request, PendingIntent pendingIntent) {
        synchronized (ActivityRecognitionClient.class) {
            registeredIntent = pendingIntent;
            registeredRequest = request;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent pendingIntent) {
        synchronized (ActivityRecognitionClient.class) {
            if (pendingIntent != null && pendingIntent.equals(registeredIntent)) {
                registeredIntent = null;
                registeredRequest = null;
            }
        }
        return Tasks.forResult(null);
    }

    /** The PendingIntent last registered, or null if none or after removal. */
    public static synchronized PendingIntent getRegisteredIntent() {
        return registeredIntent;
    }

    /** The request last registered, or null if none or after removal. */
    public static synchronized ActivityTransitionRequest getRegisteredRequest() {
        return registeredRequest;
    }
}
