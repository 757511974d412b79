/*
 * Immutable list-level view of one article, built by ArticlesApi from server JSON or cached rows;
 * timestamps stay as strings.
 */
package com.welsalor.kasab.feature.articles

data class ArticleSummary(
    val id: String,
    val title: String,
    val excerpt: String,
    val status: String,
    val categoryId: String,
    val categoryName: String,
    val authorId: String,
    val authorName: String,
    val coverMediaId: String,
    val publishedAt: String,
    val createdAt: String,
    val updatedAt: String,
    val version: Int,
)
