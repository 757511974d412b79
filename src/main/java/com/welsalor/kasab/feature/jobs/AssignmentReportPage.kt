package com.welsalor.kasab.feature.jobs

/** Paged assignment list with done and pending counts. */
data class AssignmentReportPage(
    val items: List<JobAssignmentItem>,
    val nextToken: String,
    val doneCount: Int,
    val pendingCount: Int,
)
