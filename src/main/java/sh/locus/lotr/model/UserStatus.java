/*
 * A user's availability status.
 */
package sh.locus.lotr.model;

/**
 * The field can be set by the chaining status method or by setStatus, and both write the same
 * value.
 */
public class UserStatus {
  private StatusEnum status;

  public UserStatus status(StatusEnum status) {
    this.status = status;
    return this;
  }

  public StatusEnum getStatus() {
    return status;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }

  public enum StatusEnum {
    AVAILABLE, BUSY_LOGGED_OUT
  }
}
