/*
 * Location settings of the client app config: the Skyhook key and the tracking values.
 */
package sh.locus.lotr.model;

/**
 * Holds a key String and six Integer tracking values, each set by a fluent method that returns
 * this and read by a getter. The String key alone also has a void setter, so the key can be
 * replaced on an existing instance.
 */
public class LocationSetting {
  private String skyhookKey;
  /**
   * The six Integer values are stored exactly as given, with no range check or ordering between
   * them, so a zero, negative or null value reaches the getter unchanged.
   */
  private Integer quickGpsPollingInterval;
  private Integer slowGpsPollingInterval;
  private Integer gpsMaxWaitTime;
  private Integer minChange;
  /**
   * Reading an unset value into an int, as in int gap = getMaxTimeGap(), throws
   * NullPointerException.
   */
  private Integer maxTimeGap;
  private Integer minTimeGap;

  public LocationSetting skyhookKey(String skyhookKey) {
    this.skyhookKey = skyhookKey;
    return this;
  }

  public String getSkyhookKey() {
    return skyhookKey;
  }

  public void setSkyhookKey(String skyhookKey) {
    this.skyhookKey = skyhookKey;
  }

  public LocationSetting quickGpsPollingInterval(Integer quickGpsPollingInterval) {
    this.quickGpsPollingInterval = quickGpsPollingInterval;
    return this;
  }

  public Integer getQuickGpsPollingInterval() {
    return quickGpsPollingInterval;
  }

  public LocationSetting slowGpsPollingInterval(Integer slowGpsPollingInterval) {
    this.slowGpsPollingInterval = slowGpsPollingInterval;
    return this;
  }

  public Integer getSlowGpsPollingInterval() {
    return slowGpsPollingInterval;
  }

  public LocationSetting gpsMaxWaitTime(Integer gpsMaxWaitTime) {
    this.gpsMaxWaitTime = gpsMaxWaitTime;
    return this;
  }

  public Integer getGpsMaxWaitTime() {
    return gpsMaxWaitTime;
  }

  public LocationSetting minChange(Integer minChange) {
    this.minChange = minChange;
    return this;
  }

  public Integer getMinChange() {
    return minChange;
  }

  public LocationSetting maxTimeGap(Integer maxTimeGap) {
    this.maxTimeGap = maxTimeGap;
    return this;
  }

  public Integer getMaxTimeGap() {
    return maxTimeGap;
  }

  public LocationSetting minTimeGap(Integer minTimeGap) {
    this.minTimeGap = minTimeGap;
    return this;
  }

  public Integer getMinTimeGap() {
    return minTimeGap;
  }
}
