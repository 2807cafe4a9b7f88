/*
 * Body of an event checklist update.
 */
package sh.locus.lotr.model;

import java.util.Date;
import java.util.Map;

/**
 * Holds a trigger type, a map of checklist values and a trigger time. Each is set by a fluent
 * method that returns this and read back unchanged by its getter; the map and the Date are kept by
 * reference.
 */
public class ChecklistUpdateRequest {
  private TriggerTypeEnum triggerType;
  private Map<String, String> checklistValues;
  private Date triggerTime;

  public ChecklistUpdateRequest triggerType(TriggerTypeEnum triggerType) {
    this.triggerType = triggerType;
    return this;
  }

  public TriggerTypeEnum getTriggerType() {
    return triggerType;
  }

  public ChecklistUpdateRequest checklistValues(Map<String, String> checklistValues) {
    this.checklistValues = checklistValues;
    return this;
  }

  public Map<String, String> getChecklistValues() {
    return checklistValues;
  }

  public ChecklistUpdateRequest triggerTime(Date triggerTime) {
    this.triggerTime = triggerTime;
    return this;
  }

  public Date getTriggerTime() {
    return triggerTime;
  }

  /**
   * SLA_BREACH is the only constant, so triggerType is either it or null.
   */
  public enum TriggerTypeEnum {
    SLA_BREACH
  }
}
