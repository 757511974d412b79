/*
 * Screen state for an article detail view; by default it starts loading, with no article and busy
 * false.
 */
package com.welsalor.kasab.feature.articles

data class ArticleDetailUiState(
    val loading: Boolean = true,
    val error: String = "",
    val article: ArticleDetail? = null,
    val busy: Boolean = false,
)
