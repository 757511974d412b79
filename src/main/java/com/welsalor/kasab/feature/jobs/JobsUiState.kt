package com.welsalor.kasab.feature.jobs

/** UI state for the jobs tabs; each list carries its total and paging token. */
data class JobsUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String = "",
    val available: List<JobItem> = emptyList(),
    val availableTotal: Long = 0L,
    val availableToken: String = "",
    val pending: List<AssignmentItem> = emptyList(),
    val pendingTotal: Long = 0L,
    val pendingToken: String = "",
    val done: List<AssignmentItem> = emptyList(),
    val doneTotal: Long = 0L,
    val doneToken: String = "",
)
