/*
 * Full article record: the summary plus body content, media ids, revision note and permissions.
 */
package com.welsalor.kasab.feature.articles

data class ArticleDetail(
    val summary: ArticleSummary,
    val content: String,
    val mediaIds: List<String>,
    val revisionNote: String,
    val permissions: ArticlePermissions,
)
