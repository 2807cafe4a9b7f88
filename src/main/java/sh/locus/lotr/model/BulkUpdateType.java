/*
 * Kind of a queued update inside a bulk upload; app.db.BulkUpdateTypes maps the stored type codes
 * to it.
 */
package sh.locus.lotr.model;

public enum BulkUpdateType {
  TASK_STATUS, VISIT_STATUS, LINE_ITEM_TRANSACTION, LOCATION, APP_SETTINGS_LOG, TOUR_VISIT_STATUS,
  TRANSACTION_END, CHECKLIST_UPDATE
}
