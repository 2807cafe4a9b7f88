/*
 * Battery reading sent with each location update.
 */
package sh.locus.lotr.model;

/**
 * Each of the four fields can be set two ways: a fluent method that returns this for chaining, or
 * a void setter for code that sets fields one at a time. Both simply assign, so a null argument
 * clears the field.
 */
public class BatteryStatus {
  private Integer charge;
  private ChargingStatusEnum chargingStatus;
  private Long timestamp;
  private Integer expectedLife;

  public BatteryStatus charge(Integer charge) {
    this.charge = charge;
    return this;
  }

  public Integer getCharge() {
    return charge;
  }

  public void setCharge(Integer charge) {
    this.charge = charge;
  }

  public BatteryStatus chargingStatus(ChargingStatusEnum chargingStatus) {
    this.chargingStatus = chargingStatus;
    return this;
  }

  public ChargingStatusEnum getChargingStatus() {
    return chargingStatus;
  }

  public void setChargingStatus(ChargingStatusEnum chargingStatus) {
    this.chargingStatus = chargingStatus;
  }

  public BatteryStatus timestamp(Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  public BatteryStatus expectedLife(Integer expectedLife) {
    this.expectedLife = expectedLife;
    return this;
  }

  public Integer getExpectedLife() {
    return expectedLife;
  }

  public void setExpectedLife(Integer expectedLife) {
    this.expectedLife = expectedLife;
  }

  /**
   * Three plugged or charging states plus NONE; chargingStatus stays null, which is distinct from
   * NONE, until one is set.
   */
  public enum ChargingStatusEnum {
    PLUGGED_AC, PLUGGED_USB, CHARGING, NONE
  }
}
