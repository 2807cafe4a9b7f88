/*
 * Ties a task's visit to its checklist values, which may be null.
 */
package sh.locus.lotr.sdk

data class EventChecklistParams (
    val taskId: String,
    val visitId: String,
    val checklistValues: Map<String, String>?
)
