package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.Index

/** Cached job summary for a user. */
@Entity(
    tableName = "jobs_cache",
    primaryKeys = ["userId", "id"],
    indices = [Index(value = ["userId", "status"]), Index(value = ["userId", "syncedAt"])],
)
data class JobCacheEntity(
    val userId: String,
    val id: String,
    val title: String,
    val displayTitle: String = "",
    val description: String = "",
    val status: String = "",
    val quota: Int = 0,
    val takenCount: Int = 0,
    val releasedCount: Int = 0,
    val pointsValue: Int = 0,
    val workDurationMinutes: Int = 0,
    val durationMinMinutes: Int = 0,
    val durationMaxMinutes: Int = 0,
    val submitGraceMinutes: Int = 0,
    val categoryName: String = "",
    val clientName: String = "",
    val claimMode: String = "",
    val evidenceRequired: Boolean = false,
    val locationText: String = "",
    val hardDeadlineAt: String = "",
    val publishedAt: String = "",
    val recipientCount: Int = 0,
    val canTake: Boolean = false,
    val takeReason: String = "",
    val myAssignmentId: String = "",
    val myAssignmentStatus: String = "",
    val myStartedAt: String = "",
    val myWorkDueAt: String = "",
    val myWorkDurationMinutes: Int = 0,
    val version: Int = 0,
    val syncedAt: Long = 0
)
