// Stand-in for the Google Play services class Priority: only the constant the SDK uses,
// because Play services is not on this machine.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
