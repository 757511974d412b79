package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached unread notification count, keyed by userId.
 */
@Entity(tableName = "notification_state")
data class NotificationStateEntity(
    @PrimaryKey val userId: String,
    val unreadCount: Int = 0,
    val syncedAt: Long = 0L,
)
