package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Last-known statistics per user. [json] is a snapshot JSON object string.
 */
@Entity(tableName = "statistics_cache")
data class StatisticsCacheEntity(
    @PrimaryKey val userId: String,
    val json: String = "",
    /** Time of the last sync. */
    val syncedAt: Long = 0,
)
