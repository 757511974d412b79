/*
 * Immutable record of one member's assignment to a job, with its review, timing and points fields.
 */
package com.welsalor.kasab.feature.jobs

/**
 * No field is nullable or has a default, so callers must supply all fourteen.
 */
data class JobAssignmentItem(
    val id: String,
    val memberId: String,
    val status: String,
    val memberName: String,
    val memberEmail: String,
    val startedAt: String,
    val workDueAt: String,
    val dueAt: String,
    val lastSubmittedAt: String,
    val reviewStatus: String,
    val revisionCount: Int,
    val pointsSnapshot: Int,
    val finishedAt: String,
    val workDurationMinutes: Int,
)
