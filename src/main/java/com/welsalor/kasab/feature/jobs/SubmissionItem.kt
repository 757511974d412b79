/*
 * Immutable record of one submitted result version, with review status, note, link, attached media
 * ids and submission time.
 */
package com.welsalor.kasab.feature.jobs

data class SubmissionItem(
    val id: String,
    val versionNo: Int,
    val reviewStatus: String,
    val resultNote: String,
    val resultUrl: String,
    val mediaIds: List<String>,
    val submittedAt: String,
)
