package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "notifications_cache",
    primaryKeys = ["userId", "id"],
    indices = [Index("userId"), Index("userId", "createdAt")],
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
