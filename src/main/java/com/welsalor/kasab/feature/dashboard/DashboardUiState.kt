/*
 * Holds the dashboard screen's immutable state, which the view model replaces through copy; the
 * defaults describe the first paint, with the spinner on and every count at zero.
 */
package com.welsalor.kasab.feature.dashboard

import com.welsalor.kasab.feature.articles.ArticleSummary

/**
 * An empty error means none is shown, since each fetch clears it before starting.
 */
data class DashboardUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loaded: Boolean = false,
    val error: String = "",
    val availableJobs: Int = 0,
    val myWorking: Int = 0,
    val myDone: Int = 0,
    val myPoints: Long = 0L,
    val unread: Int = 0,
    val isStaff: Boolean = false,
    val reviewQueue: Int = 0,
    val pendingMembers: Int = 0,
    val staffClosed: Int = 0,
    val totalPoints: Long = 0L,
    val updatedAt: Long = 0L,
    val sosmedEmpty: Boolean = false,
    val sosmedMissing: List<String> = emptyList(),
    // Latest article + total count
    val latestArticle: ArticleSummary? = null,
    val articleTotal: Int = 0,
    val userInitial: String = "",
)
