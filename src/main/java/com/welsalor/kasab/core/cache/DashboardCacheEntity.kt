package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The table is dashboard_cache, as the migrations create it. The userId key keeps one cached
 * dashboard row per user.
 */
@Entity(tableName = "dashboard_cache")
data class DashboardCacheEntity(
    @PrimaryKey val userId: String,
    val available: Int = 0,
    val working: Int = 0,
    val done: Int = 0,
    val myPoints: Long = 0,
    val unread: Int = 0,
    val reviewQueue: Int = 0,
    val pendingMembers: Int = 0,
    val staffClosed: Int = 0,
    val totalPoints: Long = 0,
    val sosmedMissing: String = "",
    val latestArticle: String = "",
    val articleTotal: Int = 0,
    val syncedAt: Long = 0,
)
