/*
 * Answer to the SDK init request: the client configuration and the user.
 */
package sh.locus.lotr.model;

public class SdkInitializationResponse {
  private ClientAppConfig config;
  private User user;

  public SdkInitializationResponse config(ClientAppConfig config) {
    this.config = config;
    return this;
  }

  public ClientAppConfig getConfig() {
    return config;
  }

  public SdkInitializationResponse user(User user) {
    this.user = user;
    return this;
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }
}
