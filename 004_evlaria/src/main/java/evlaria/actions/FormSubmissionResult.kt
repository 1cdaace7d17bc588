/*
 * Models the outcomes posted during a form submission: Progress with submitted and total counts, a
 * Success singleton, or an Error carrying an ErrorCode.
 */
package evlaria.actions

sealed class FormSubmissionResult {

  data class Progress(
          val progress: Int, // Number of fields submitted
          val total: Int     // Number of fields to submit
  ): FormSubmissionResult()

  object Success: FormSubmissionResult()

  data class Error(
          val error: ErrorCode
  ): FormSubmissionResult()

  enum class ErrorCode {
    NOT_ONLINE,
    TASK_NOT_FOUND,
    WAYPOINT_NOT_FOUND,
    INVENTORY_NOT_FOUND,
    WAYPOINT_NOT_ARRIVED,
    INVALID_TASK_STATE,
    INVALID_FORM_ACTION,
    REMOTE_ERROR
  }

}
