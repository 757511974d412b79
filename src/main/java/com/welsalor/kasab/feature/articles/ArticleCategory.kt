/*
 * Immutable record of one article category, with its sort order, active flag and article count.
 */
package com.welsalor.kasab.feature.articles

data class ArticleCategory(
    val id: String,
    val name: String,
    val sortOrder: Int,
    val active: Boolean,
    val articleCount: Int,
)
