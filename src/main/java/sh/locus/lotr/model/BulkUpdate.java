/*
 * One queued update inside a bulk upload: its type, target URL and JSON payload.
 */
package sh.locus.lotr.model;

/**
 * Describes one entry of a BulkUpdates body in five fields set through fluent methods that return
 * this. Payload is the one field that also has a void setter, so it can be replaced after the
 * entry is built.
 */
public class BulkUpdate {
  private BulkUpdateType updateType;
  private String url;
  /**
   * Kept as a String and stored as given, with no parsing or check here.
   */
  private String payload;
  private String id;
  private String messageId;

  public BulkUpdate updateType(BulkUpdateType updateType) {
    this.updateType = updateType;
    return this;
  }

  public BulkUpdateType getUpdateType() {
    return updateType;
  }

  public BulkUpdate url(String url) {
    this.url = url;
    return this;
  }

  public String getUrl() {
    return url;
  }

  public BulkUpdate payload(String payload) {
    this.payload = payload;
    return this;
  }

  public String getPayload() {
    return payload;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }

  public BulkUpdate id(String id) {
    this.id = id;
    return this;
  }

  public String getId() {
    return id;
  }

  public BulkUpdate messageId(String messageId) {
    this.messageId = messageId;
    return this;
  }

  public String getMessageId() {
    return messageId;
  }
}
