// Stand-in for the Google Play services class LocationAvailability: tells whether Android's
// LocationManager provider is enabled, because Play services is not on this machine.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
