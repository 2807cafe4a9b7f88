/*
 * Body of a visit transaction end update.
 */
package sh.locus.lotr.model;

import java.util.Date;

public class UpdateTransactionEndRequest {
  private Date triggerTime;

  public UpdateTransactionEndRequest triggerTime(Date triggerTime) {
    this.triggerTime = triggerTime;
    return this;
  }

  public Date getTriggerTime() {
    return triggerTime;
  }
}
