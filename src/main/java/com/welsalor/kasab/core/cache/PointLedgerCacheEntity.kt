package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One cached point-ledger row. */
@Entity(tableName = "point_ledger", indices = [Index("userId", "createdAt")])
data class PointLedgerCacheEntity(
    @PrimaryKey val entryId: Long,
    val userId: String,
    val memberName: String = "",
    val memberEmail: String = "",
    val jobTitle: String = "",
    val kind: String = "",
    val points: Int = 0,
    val createdAt: String = "",
    val syncedAt: Long = 0,
)
