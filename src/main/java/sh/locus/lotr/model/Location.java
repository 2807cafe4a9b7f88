/*
 * One location fix as the API takes it.
 */
package sh.locus.lotr.model;

/**
 * Nine boxed fields describe one fix. Every field has a fluent setter that returns this and a void
 * setter, both plain assignments, so the object can be built in a chain or filled in step by step.
 * A getter returns null for any field not yet set.
 */
public class Location {
  private Double lat;
  private Double lng;
  /**
   * accuracy is a Double while direction and speed are Floats, so callers pass 8.0 for accuracy
   * but 8f for speed.
   */
  private Double accuracy;
  private Float direction;
  private Float speed;
  private String provider;
  private Long timestamp;
  /**
   * gpsEnabled and valid are Boolean, so unboxing an unset value in an if statement throws
   * NullPointerException.
   */
  private Boolean gpsEnabled;
  private Boolean valid;

  public Location lat(Double lat) {
    this.lat = lat;
    return this;
  }

  public Double getLat() {
    return lat;
  }

  /**
   * Assigns like lat(Double) but returns nothing, for code that updates an existing fix in place.
   */
  public void setLat(Double lat) {
    this.lat = lat;
  }

  public Location lng(Double lng) {
    this.lng = lng;
    return this;
  }

  public Double getLng() {
    return lng;
  }

  public void setLng(Double lng) {
    this.lng = lng;
  }

  public Location accuracy(Double accuracy) {
    this.accuracy = accuracy;
    return this;
  }

  public Double getAccuracy() {
    return accuracy;
  }

  public void setAccuracy(Double accuracy) {
    this.accuracy = accuracy;
  }

  public Location direction(Float direction) {
    this.direction = direction;
    return this;
  }

  public Float getDirection() {
    return direction;
  }

  public void setDirection(Float direction) {
    this.direction = direction;
  }

  public Location speed(Float speed) {
    this.speed = speed;
    return this;
  }

  public Float getSpeed() {
    return speed;
  }

  public void setSpeed(Float speed) {
    this.speed = speed;
  }

  public Location provider(String provider) {
    this.provider = provider;
    return this;
  }

  public String getProvider() {
    return provider;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  public Location timestamp(Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  public Location gpsEnabled(Boolean gpsEnabled) {
    this.gpsEnabled = gpsEnabled;
    return this;
  }

  public Boolean getGpsEnabled() {
    return gpsEnabled;
  }

  public void setGpsEnabled(Boolean gpsEnabled) {
    this.gpsEnabled = gpsEnabled;
  }

  public Location valid(Boolean valid) {
    this.valid = valid;
    return this;
  }

  public Boolean getValid() {
    return valid;
  }

  public void setValid(Boolean valid) {
    this.valid = valid;
  }
}
