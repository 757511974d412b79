package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cached job category row.
 */
@Entity(tableName = "job_categories", indices = [Index("parentId")])
data class JobCategoryCacheEntity(
    @PrimaryKey val id: String,
    val name: String,
    val parentId: String = "",
    val defaultPoints: Int = 0,
    val isActive: Boolean = true,
    val syncedAt: Long = 0L,
)
