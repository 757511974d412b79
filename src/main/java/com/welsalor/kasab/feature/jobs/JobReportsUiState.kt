/*
 * Holds the immutable state of a job reports screen: two paged assignment lists chosen by tab,
 * their page tokens and counts, and a detail sheet for one opened assignment.
 */
package com.welsalor.kasab.feature.jobs

/**
 * Defaults describe the first load, with loading true and every list empty; since every field is
 * val, changes need copy.
 */
data class JobReportsUiState(
  val loading: Boolean = true,
  val refreshing: Boolean = false,
  val error: String = "",
  val notice: String = "",
  /** 0 = pending, otherwise done. */
  val tab: Int = 0,
  val pending: List<JobAssignmentItem> = emptyList(),
  val done: List<JobAssignmentItem> = emptyList(),
  val pendingToken: String = "",
  val doneToken: String = "",
  val doneCount: Int = 0,
  val pendingCount: Int = 0,
  /** Job behind the opened assignment. */
  val jobTitle: String = "",
  val quota: Int = 0,
  val takenCount: Int = 0,
  /** Opened detail sheet. */
  val open: JobAssignmentItem? = null,
  val detailLoading: Boolean = false,
  val submissions: List<SubmissionItem> = emptyList(),
  val media: List<MediaUrl> = emptyList(),
  val busy: Boolean = false,
) {
  /** Whichever tab list is active. */
  val items: List<JobAssignmentItem> get() = if (tab == 0) pending else done

  /**
   * Uses the same tab test as items, so any nonzero tab, such as 1 or 2, returns doneToken.
   */
  val nextToken: String get() = if (tab == 0) pendingToken else doneToken
}
