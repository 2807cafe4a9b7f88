/*
 * Declares the injection entry points for the SDK object, the location service, the sync worker
 * and the transition receiver, plus a builder whose context must be set before build is called.
 */
package app.component;

import android.content.Context;

import sh.locus.lotr.sdk.LotrSdkImpl;
import sh.locus.lotr.sdk.location.ActivityTransitionReceiver;
import sh.locus.lotr.sdk.location.LocationSubscriberService;
import sh.locus.lotr.sdk.sync.SyncWorker;

public interface SdkComponent {
    void injectSdk(LotrSdkImpl lotrSdkImpl);

    void injectLocationService(LocationSubscriberService locationSubscriberService);

    void injectSyncWorker(SyncWorker syncWorker);

    void injectActivityReceiver(ActivityTransitionReceiver activityTransitionReceiver);

    interface Builder {
        SdkComponent build();

        Builder context(Context context);
    }
}
