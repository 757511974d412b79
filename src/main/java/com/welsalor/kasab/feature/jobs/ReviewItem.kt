package com.welsalor.kasab.feature.jobs

/** One submitted assignment waiting for review. */
data class ReviewItem(
    val assignmentId: String,
    val jobId: String,
    val jobTitle: String,
    val memberName: String,
    val memberEmail: String,
    val submittedAt: String,
    val pointsValue: Int,
    val revisionCount: Int,
)
