package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.Index

/**
 * Composite key: each user gets its own copy of an assignment id, and REPLACE inserts overwrite by
 * id plus userId.
 */
@Entity(
    tableName = "assignment_cache",
    primaryKeys = ["id", "userId"],
    indices = [Index("userId"), Index(value = ["userId", "status"])],
)
data class AssignmentCacheEntity(
    val id: String,
    val userId: String,
    val jobId: String,
    val status: String = "",
    val jobTitle: String = "",
    val jobDisplayTitle: String = "",
    val jobStatus: String = "",
    val dueAt: String = "",
    val revisionDueAt: String = "",
    val pointsSnapshot: Int = 0,
    val jobPointsValue: Int = 0,
    val startedAt: String = "",
    val workDueAt: String = "",
    val workDurationMinutes: Int = 0,
    val syncedAt: Long = 0,
)
