/*
 * Room row for one cached occupation subcategory, with categoryId indexed for lookups by category
 * and the parent's name stored alongside.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "occupation_subcategories", indices = [Index("categoryId")])
data class OccupationSubEntity(
    @PrimaryKey val id: String,
    val categoryId: String,
    val categoryName: String = "",
    val name: String,
    val syncedAt: Long = 0L,
)
