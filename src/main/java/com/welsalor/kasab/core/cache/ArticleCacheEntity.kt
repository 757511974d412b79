/*
 * Room row for one cached article. The composite key gives each user a separate copy, and the
 * (userId, sortAt) index serves the DAO's newest-first query.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.Index

@Entity(tableName = "article_cache", primaryKeys = ["userId", "id"], indices = [Index("userId", "sortAt")])
data class ArticleCacheEntity(
    val userId: String,
    val id: String,
    val title: String,
    val excerpt: String = "",
    val status: String = "",
    val categoryName: String = "",
    val authorName: String = "",
    val coverMediaId: String = "",
    val publishedAt: String = "",
    val sortAt: String = "",
    val version: Int = 0,
    val syncedAt: Long = 0L,
)
