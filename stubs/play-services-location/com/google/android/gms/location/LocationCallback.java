// Stand-in for the Google Play services class LocationCallback: receives what
// FusedLocationProviderClient hands on from Android's LocationManager, because Play services is
// not on this machine.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
