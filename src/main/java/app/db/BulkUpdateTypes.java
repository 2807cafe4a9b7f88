/*
 * Maps an integer type code to a BulkUpdateType. Codes 11 and 12 both map to CHECKLIST_UPDATE, and
 * every other code, including 4, 7 and 10, returns null, so callers must handle a null result.
 */
package app.db;

import sh.locus.lotr.model.BulkUpdateType;

public abstract class BulkUpdateTypes {
    public static final BulkUpdateType fromCode(int type) {
        switch (type) {
            case 1:
                return BulkUpdateType.TASK_STATUS;
            case 2:
                return BulkUpdateType.VISIT_STATUS;
            case 3:
                return BulkUpdateType.LINE_ITEM_TRANSACTION;
            case 5:
                return BulkUpdateType.LOCATION;
            case 6:
                return BulkUpdateType.APP_SETTINGS_LOG;
            case 8:
                return BulkUpdateType.TOUR_VISIT_STATUS;
            case 9:
                return BulkUpdateType.TRANSACTION_END;
            case 11:
            case 12:
                return BulkUpdateType.CHECKLIST_UPDATE;
            // For example, fromCode(4) falls through to here and returns null.
            default:
                return null;
        }
    }
}
