/*
 * Body of the SDK init request.
 */
package sh.locus.lotr.model;

public class SdkInitRequest {
  private DeviceInfo deviceInfo;

  public SdkInitRequest deviceInfo(DeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
    return this;
  }

  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }
}
