/*
 * Body of a visit status update, for task and tour visits.
 */
package sh.locus.lotr.model;

import java.util.Date;
import java.util.Map;

/**
 * Built like TaskStatusRequest, by chained setters that return this. Unset fields stay null, and
 * checklistValues keeps the caller's map rather than a copy.
 */
public class VisitStatusRequest {
  private StatusEnum status;
  private Map<String, String> checklistValues;
  private Date triggerTime;

  public VisitStatusRequest status(StatusEnum status) {
    this.status = status;
    return this;
  }

  public StatusEnum getStatus() {
    return status;
  }

  public VisitStatusRequest checklistValues(Map<String, String> checklistValues) {
    this.checklistValues = checklistValues;
    return this;
  }

  public Map<String, String> getChecklistValues() {
    return checklistValues;
  }

  public VisitStatusRequest triggerTime(Date triggerTime) {
    this.triggerTime = triggerTime;
    return this;
  }

  public Date getTriggerTime() {
    return triggerTime;
  }

  /**
   * This enum is separate from TaskStatusRequest.StatusEnum, so a value of one type can't be
   * passed where the other is expected, though both hold only COMPLETED.
   */
  public enum StatusEnum {
    COMPLETED
  }
}
