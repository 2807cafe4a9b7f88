/*
 * Builds REST endpoint strings under a versioned base URL by nesting client, user, task, tour and
 * visit path segments. Both base URLs are read once, when the companion is first used, so later
 * changes to what DeviceHelper returns are not picked up. Most endpoints use the primary base,
 * while the task and tour file URLs use the secondary one.
 */
package sh.locus.lotr.sdk

import app.core.DeviceHelper
import java.net.URI

abstract class ApiConfig {
  companion object Endpoints {
    /**
     * For a primary URL P, taskStatusUrl gives P/v1/client/C/task/T/status.
     */
    private val apiBaseUrl = "${DeviceHelper.getPrimaryUrl()}/v1/"

    private val fallbackApiBaseUrl = "${DeviceHelper.getSecondaryUrl()}/v1/"

    private fun userBaseUrl(clientId: String, userId: String) = "${getApiBaseUrl()}client/$clientId/user/$userId"

    private fun tourBaseUrl(clientId: String, tourId: String) = "${getApiBaseUrl()}client/$clientId/tour/$tourId"

    private fun taskBaseUrl(clientId: String, taskId: String) = "${getApiBaseUrl()}client/$clientId/task/$taskId"

    private fun visitBaseUrl(clientId: String, taskId: String, visitId: String) =
      "${taskBaseUrl(clientId, taskId)}/visit/$visitId"

    fun locationUrl(clientId: String, userId: String): String = "${userBaseUrl(clientId, userId)}/location"

    fun taskStatusUrl(clientId: String, taskId: String): String = "${taskBaseUrl(clientId, taskId)}/status"

    fun visitStatusUrl(clientId: String, taskId: String, visitId: String): String =
      "${visitBaseUrl(clientId, taskId, visitId)}/status"

    fun visitTransactionEndUrl(clientId: String, taskId: String, visitId: String): String =
      "${visitBaseUrl(clientId, taskId, visitId)}/transaction-end"

    fun visitLineItemTransactionUrl(clientId: String, taskId: String, visitId: String): String =
      "${visitBaseUrl(clientId, taskId, visitId)}/lineitemtransaction"


    fun tourVisitStatusUrl(clientId: String, tourId: String, visitId: String): String =
      "${tourBaseUrl(clientId, tourId)}/visit/$visitId/status"

    fun visitChecklistUrl(clientId: String, taskId: String, visitId: String): String =
      "${visitBaseUrl(clientId, taskId, visitId)}/checklist"

    /**
     * Unlike the other endpoints, this one is built on the secondary base URL.
     */
    fun taskFileUrl(clientId: String, taskId: String, filename: String): String {
      return "$fallbackApiBaseUrl" +
        "client/$clientId/task/$taskId/file/$filename"
    }

    /**
     * Replaces the first placeholder with the task id and the next with the file name, and leaves
     * any placeholder after those as it is. E.g. a template ending in
     * {{PLACEHOLDER}}/{{PLACEHOLDER}} with t1 and a.jpg ends in t1/a.jpg.
     */
    fun fillTaskPodUrl(podUrl: String, taskId: String, filename: String): String =
      podUrl.replaceFirst("{{PLACEHOLDER}}", taskId).replaceFirst("{{PLACEHOLDER}}", filename)

    fun tourFileUrl(clientId: String, tourId: String, filename: String): String {
      return "${fallbackApiBaseUrl}client/$clientId/tour/$tourId/file/$filename"
    }

    /**
     * Uses the same two-step substitution as fillTaskPodUrl, with the tour id in the first slot.
     */
    fun fillTourPodUrl(podUrl: String, tourId: String, filename: String): String =
      podUrl.replaceFirst("{{PLACEHOLDER}}", tourId).replaceFirst("{{PLACEHOLDER}}", filename)

    fun userAppSettingsLogUrl(clientId: String, userId: String): String {
      return "${userBaseUrl(clientId, userId)}/appsettingslog"
    }

    fun getApiBaseUrl(): String = apiBaseUrl

    fun extractHost(url: String): String? {
      return try {

        val host = URI(url).host ?: return null
        // Keeps only the text before the first colon.
        host.split(":").first()
          .let {
            if (it.startsWith("www.")) {
              it.removePrefix("www.")
            } else {
              it
            }
          }
      } catch (e: Exception) {
        // A malformed URL throws while it is parsed, and that exception becomes null here instead
        // of reaching the caller.
        null
      }
    }
  }
}
