package com.welsalor.kasab.core.location

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Immutable snapshot row of the offline region directory. */
@Entity(tableName = "regions", indices = [Index("parentId", "level"), Index("level", "name")])
data class RegionEntity(
    @PrimaryKey val id: String,
    val parentId: String,
    val level: String,
    val code: String = "",
    val name: String,
    val postalCode: String = "",
    val path: String = "",
    val provinceId: String = "",
    val regencyId: String = "",
    val districtId: String = "",
    val syncedAt: Long = 0L,
)
