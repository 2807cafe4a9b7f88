/*
 * Body of a bulk upload.
 */
package sh.locus.lotr.model;

import java.util.List;

/**
 * Wraps a list of BulkUpdate entries; updates keeps the caller's list itself, so later edits to it
 * show through.
 */
public class BulkUpdates {
  private List<BulkUpdate> updates;

  public BulkUpdates updates(List<BulkUpdate> updates) {
    this.updates = updates;
    return this;
  }

  public List<BulkUpdate> getUpdates() {
    return updates;
  }
}
