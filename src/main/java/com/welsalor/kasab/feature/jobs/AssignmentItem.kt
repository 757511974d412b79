package com.welsalor.kasab.feature.jobs

/**
 * UI model of a member's assignment: one assignment together with its job.
 * [workDurationMinutes] is in minutes.
 */
data class AssignmentItem(
    val id: String,
    val jobId: String,
    val status: String,
    val jobTitle: String,
    val jobStatus: String,
    val dueAt: String,
    val revisionDueAt: String,
    val pointsSnapshot: Int,
    val jobPointsValue: Int,
    val startedAt: String,
    val workDueAt: String,
    val workDurationMinutes: Int,
    /** Display title of the job; empty when not provided. */
    val jobDisplayTitle: String = "",
)
