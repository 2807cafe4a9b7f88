// Stand-in for the Google Play services class LocationRequest: keeps the request's values for
// FusedLocationProviderClient, which hands on to Android's LocationManager, because Play
// services is not on this machine.
package com.google.android.gms.location;

public final class LocationRequest {
    private final int priority;
    private final long intervalMillis;
    private final long maxUpdateDelayMillis;

    private LocationRequest(int priority, long intervalMillis, long maxUpdateDelayMillis) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
        this.maxUpdateDelayMillis = maxUpdateDelayMillis;
    }

    public int getPriority() {
        return priority;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public long getMaxUpdateDelayMillis() {
        return maxUpdateDelayMillis;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long maxUpdateDelayMillis;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder setMaxUpdateDelayMillis(long maxUpdateDelayMillis) {
            this.maxUpdateDelayMillis = maxUpdateDelayMillis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(priority, intervalMillis, maxUpdateDelayMillis);
        }
    }
}
