/*
 * Groups an article's editable fields; every one must be passed, as none has a default.
 */
package com.welsalor.kasab.feature.articles

data class ArticleInput(
    val title: String,
    val excerpt: String,
    val content: String,
    val categoryId: String,
    val coverMediaId: String,
    val mediaIds: List<String>,
)
