package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

// ── occupations cache ─────────────────────────────────────────────────────────

@Entity(tableName = "occupation_categories")
data class OccupationCategoryEntity(
    @PrimaryKey val id: String,
    val name: String,
    val syncedAt: Long = 0L,
)
