/*
 * Holds one job listing as an immutable value, pairing the job's own fields with fields prefixed
 * "my" about an assignment; it has no logic beyond what a Kotlin data class generates.
 */
package com.welsalor.kasab.feature.jobs

/**
 * Only displayTitle has a default, so every constructor call must pass all other fields; generated
 * equals and copy cover every field.
 */
data class JobItem(
    val id: String,
    val title: String,
    val description: String,
    val status: String,
    val quota: Int,
    val takenCount: Int,
    val releasedCount: Int,
    val pointsValue: Int,
    val workDurationMinutes: Int,
    val categoryName: String,
    val clientName: String,
    val claimMode: String,
    val evidenceRequired: Boolean,
    val locationText: String,
    val hardDeadlineAt: String,
    val publishedAt: String,
    val recipientCount: Int,
    val canTake: Boolean,
    val takeReason: String,
    val myAssignmentId: String,
    val myAssignmentStatus: String,
    val myDueAt: String,
    val myStartedAt: String,
    val myWorkDueAt: String,
    val myWorkDurationMinutes: Int,
    val durationMinMinutes: Int,
    val durationMaxMinutes: Int,
    val submitGraceMinutes: Int,
    val version: Int,
    val createdBy: String,
    val displayTitle: String = ""
)
