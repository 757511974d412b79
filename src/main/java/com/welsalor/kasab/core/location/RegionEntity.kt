package com.welsalor.kasab.core.location

/** Immutable snapshot row of the offline region directory. */
data class RegionEntity(
    val id: String,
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
