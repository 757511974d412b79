/*
 * Room row for one cached notification in the notifications table, keyed by id alone.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.Index

/**
 * Both indices lead with userId, so lookups for one user on createdAt or read can use them.
 */
@Entity(
    tableName = "notifications",
    primaryKeys = ["id"],
    indices = [Index("userId", "createdAt"), Index("userId", "read")],
)
data class NotificationCacheEntity(
    val id: String,
    val userId: String,
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val open: String = "",
    val createdAt: String = "",
    val read: Boolean = false,
    val syncedAt: Long = 0L,
)
