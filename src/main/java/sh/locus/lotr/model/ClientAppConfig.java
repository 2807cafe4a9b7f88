/*
 * Configuration of the client app, sent with the init data.
 */
package sh.locus.lotr.model;

public class ClientAppConfig {
  private LocationSetting locationSetting;

  public ClientAppConfig locationSetting(LocationSetting locationSetting) {
    this.locationSetting = locationSetting;
    return this;
  }

  public LocationSetting getLocationSetting() {
    return locationSetting;
  }
}
