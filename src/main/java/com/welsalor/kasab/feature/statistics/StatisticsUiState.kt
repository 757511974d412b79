/*
 * Screen state that starts out loading, with empty statistics, no error and a zero update time.
 */
package com.welsalor.kasab.feature.statistics

data class StatisticsUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String = "",
    val stats: MemberStatistics = MemberStatistics(),
    val updatedAt: Long = 0,
)
