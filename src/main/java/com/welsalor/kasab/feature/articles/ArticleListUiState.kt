/*
 * Immutable state for a paged article list: flags for first load, refresh and more, items, a
 * next-page token, total and query.
 */
package com.welsalor.kasab.feature.articles

data class ArticleListUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String = "",
    val items: List<ArticleSummary> = emptyList(),
    val nextToken: String = "",
    val total: Int = 0,
    val query: String = "",
)
