/*
 * One page of article summaries from the list call, with its next-page token and total.
 */
package com.welsalor.kasab.feature.articles

data class ArticlePage(
    val items: List<ArticleSummary>,
    val nextToken: String,
    val total: Int,
)
