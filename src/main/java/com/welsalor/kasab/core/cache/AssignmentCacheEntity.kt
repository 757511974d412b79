package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.Index

/**
 * Keyed by id alone, as the migrations create my_assignments: an assignment belongs to one user,
 * and REPLACE inserts overwrite by id.
 */
@Entity(
    tableName = "my_assignments",
    primaryKeys = ["id"],
    indices = [Index(value = ["userId", "status"])],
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
