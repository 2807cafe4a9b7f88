/*
 * Body of a task status update.
 */
package sh.locus.lotr.model;

import java.util.Date;
import java.util.Map;

/**
 * Each setter stores its argument and returns this, so a body is built in one chain such as
 * status(COMPLETED).triggerTime(date). Any field left unset stays null.
 */
public class TaskStatusRequest {
  private StatusEnum status;
  private Map<String, String> checklistValues;
  private Date triggerTime;

  public TaskStatusRequest status(StatusEnum status) {
    this.status = status;
    return this;
  }

  public StatusEnum getStatus() {
    return status;
  }

  /**
   * Keeps the caller's map itself, so later changes to that map show up in this request.
   */
  public TaskStatusRequest checklistValues(Map<String, String> checklistValues) {
    this.checklistValues = checklistValues;
    return this;
  }

  public Map<String, String> getChecklistValues() {
    return checklistValues;
  }

  public TaskStatusRequest triggerTime(Date triggerTime) {
    this.triggerTime = triggerTime;
    return this;
  }

  public Date getTriggerTime() {
    return triggerTime;
  }

  public enum StatusEnum {
    COMPLETED
  }
}
