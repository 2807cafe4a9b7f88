/*
 * Bundles a tour visit's new status with optional checklist key-value pairs.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.VisitStatusRequest

data class TourStatusUpdateParams (
  val tourId: String,
  val visitId: String,
  val status: VisitStatusRequest.StatusEnum,
  val checklistValues: Map<String, String>?
)
