/*
 * Body of a queued location update: the fix and the battery reading taken with it.
 */
package sh.locus.lotr.model;

public class LocationUpdateRequestWrapper {
  private Location location;
  private BatteryStatus batteryStatus;

  public LocationUpdateRequestWrapper location(Location location) {
    this.location = location;
    return this;
  }

  public Location getLocation() {
    return location;
  }

  public LocationUpdateRequestWrapper batteryStatus(BatteryStatus batteryStatus) {
    this.batteryStatus = batteryStatus;
    return this;
  }

  public BatteryStatus getBatteryStatus() {
    return batteryStatus;
  }
}
