/*
 * Body of a settings log: device settings as a JSON string and a few summary values.
 */
package sh.locus.lotr.model;

import java.util.Date;

/**
 * Holds a settings log in private fields that start null. Each fluent method, named after its
 * field, stores its argument and returns this, so a request is built in one chain such as new
 * AppSettingsLogRequest().appVersion(12).unsentCount(0).settings(json), and each getter returns
 * what was stored.
 */
public class AppSettingsLogRequest {
  /**
   * Both Date fields keep the reference the caller passed, so changing that Date object afterwards
   * also changes what the getter returns.
   */
  private Date createdOn;
  private Integer appVersion;
  private String locationMode;
  private Boolean mobileData;
  /**
   * Boxed Integer: a null getter result means never set, and unboxing it into an int throws
   * NullPointerException.
   */
  private Integer unsentCount;
  private Date locationLastCapturedOn;
  private String settings;

  public AppSettingsLogRequest createdOn(Date createdOn) {
    this.createdOn = createdOn;
    return this;
  }

  public Date getCreatedOn() {
    return createdOn;
  }

  public AppSettingsLogRequest appVersion(Integer appVersion) {
    this.appVersion = appVersion;
    return this;
  }

  public Integer getAppVersion() {
    return appVersion;
  }

  public AppSettingsLogRequest locationMode(String locationMode) {
    this.locationMode = locationMode;
    return this;
  }

  public String getLocationMode() {
    return locationMode;
  }

  public AppSettingsLogRequest mobileData(Boolean mobileData) {
    this.mobileData = mobileData;
    return this;
  }

  public Boolean getMobileData() {
    return mobileData;
  }

  public AppSettingsLogRequest unsentCount(Integer unsentCount) {
    this.unsentCount = unsentCount;
    return this;
  }

  public Integer getUnsentCount() {
    return unsentCount;
  }

  public AppSettingsLogRequest locationLastCapturedOn(Date locationLastCapturedOn) {
    this.locationLastCapturedOn = locationLastCapturedOn;
    return this;
  }

  public Date getLocationLastCapturedOn() {
    return locationLastCapturedOn;
  }

  public AppSettingsLogRequest settings(String settings) {
    this.settings = settings;
    return this;
  }

  public String getSettings() {
    return settings;
  }
}
