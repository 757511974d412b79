package com.welsalor.kasab.feature.jobs

/** UI state of the points overview. */
data class PointsUiState(
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String = "",
    val total: Long = 0,
    val circulating: Long = 0,
    val ledger: List<LedgerRow> = emptyList(),
    val ledgerTotal: Long = 0,
    val ledgerToken: String = "",
    val updatedAt: Long = 0,
)
