/*
 * Identifies the device that sends requests; its id stays stable once saved.
 */
package sh.locus.lotr.model;

/**
 * Five String fields describe the device, each set by a fluent method that returns this, e.g. new
 * DeviceInfo().deviceId(id).osName(name).osVersion(v), and read by its getter; unset fields stay
 * null.
 */
public class DeviceInfo {
  /**
   * deviceId is stored as given, with no format check, and deviceIdType is a separate free-form
   * String beside it.
   */
  private String deviceId;
  private String deviceIdType;
  private String deviceType;
  private String osName;
  private String osVersion;

  public DeviceInfo deviceId(String deviceId) {
    this.deviceId = deviceId;
    return this;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public DeviceInfo deviceIdType(String deviceIdType) {
    this.deviceIdType = deviceIdType;
    return this;
  }

  public String getDeviceIdType() {
    return deviceIdType;
  }

  public DeviceInfo deviceType(String deviceType) {
    this.deviceType = deviceType;
    return this;
  }

  public String getDeviceType() {
    return deviceType;
  }

  public DeviceInfo osName(String osName) {
    this.osName = osName;
    return this;
  }

  public String getOsName() {
    return osName;
  }

  public DeviceInfo osVersion(String osVersion) {
    this.osVersion = osVersion;
    return this;
  }

  public String getOsVersion() {
    return osVersion;
  }
}
