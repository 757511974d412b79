/*
 * Holds the review screen state in one value: the review list with its next-page token and total,
 * flags for the first load, refresh and running actions, a notice line, and the opened
 * assignment's submissions and media.
 */
package com.welsalor.kasab.feature.review

import com.welsalor.kasab.feature.jobs.MediaUrl
import com.welsalor.kasab.feature.jobs.ReviewItem
import com.welsalor.kasab.feature.jobs.SubmissionItem

data class ReviewUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String = "",
    val items: List<ReviewItem> = emptyList(),
    val nextToken: String = "",
    val total: Long = 0,
    /** Aksi sedang berlangsung. */
    val busy: Boolean = false,
    /** Notice hasil aksi. */
    val notice: String = "",
    // ── detail tugas ──
    val openAssignment: String = "",
    val detailLoading: Boolean = false,
    val submissions: List<SubmissionItem> = emptyList(),
    val media: List<MediaUrl> = emptyList(),
)
