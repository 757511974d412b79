package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

// ── platforms cache ───────────────────────────────────────────────────────────

@Entity(tableName = "platforms")
data class PlatformCacheEntity(
    @PrimaryKey val id: String,
    val name: String,
    val category: String = "",
    val inputType: String = "",
    val isRequired: Boolean = false,
    val isActive: Boolean = true,
    val syncedAt: Long = 0L,
)
