package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Cached point totals — my balance + circle total. */
@Entity(tableName = "point_totals")
data class PointTotalsEntity(
    @PrimaryKey val userId: String,
    val myPoints: Long = 0,
    val totalPoints: Long = 0,
    val syncedAt: Long = 0,
)
