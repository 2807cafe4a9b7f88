// Stand-in for the Google Play services class SettingsClient: asks Android's LocationManager
// whether location is on, because Play services is not on this machine.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * The request is ignored here, and only the device-wide location switch is checked. Play
     * services weighs each added request and completes with a LocationSettingsResponse, not Void.
     */
    public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        if (locationManager.isLocationEnabled()) {
            return Tasks.forResult(null);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", pendingIntent)));
    }
}
