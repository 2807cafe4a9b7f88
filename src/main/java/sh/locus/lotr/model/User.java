/*
 * A user of a client, with the user's current status.
 */
package sh.locus.lotr.model;

/**
 * The fluent setters return this so they can be chained, and any of the three fields left unset
 * stays null.
 */
public class User {
  private String clientId;
  private String userId;
  private UserStatus status;

  public User clientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  public String getClientId() {
    return clientId;
  }

  public User userId(String userId) {
    this.userId = userId;
    return this;
  }

  public String getUserId() {
    return userId;
  }

  /**
   * The status enum sits one level down, inside the UserStatus object.
   */
  public User status(UserStatus status) {
    this.status = status;
    return this;
  }

  public UserStatus getStatus() {
    return status;
  }
}
