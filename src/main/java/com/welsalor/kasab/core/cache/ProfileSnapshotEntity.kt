package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Last-known profile snapshot for a user. */
@Entity(tableName = "profile_snapshot")
data class ProfileSnapshotEntity(
    @PrimaryKey val userId: String,
    val status: String = "",
    val fullName: String = "",
    val email: String = "",
    val roles: String = "",
    val json: String = "",
    val syncedAt: Long = 0,
)
