package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Tracks when each logical cache bucket was last synced. */
@Entity(tableName = "cache_meta")
data class CacheMetaEntity(
    @PrimaryKey val key: String,
    val userId: String = "",
    val syncedAt: Long = 0,
)
