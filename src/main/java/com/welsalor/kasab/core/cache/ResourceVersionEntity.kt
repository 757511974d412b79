package com.welsalor.kasab.core.cache

import androidx.room.Entity

/** Last-seen version token per resource, one row per (user, resource). */
@Entity(
    tableName = "resource_versions",
    primaryKeys = ["userId", "resource"],
)
/**
 * Upserting the same user and resource pair replaces the earlier token.
 */
data class ResourceVersionEntity(
    val userId: String,
    val resource: String,
    val version: String,
    val syncedAt: Long = 0,
)
