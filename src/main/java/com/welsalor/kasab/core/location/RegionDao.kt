/*
 * Room queries over the regions table: children of a parent at one level, a village name search,
 * the latest sync time for a parent-level group, and a bulk replace-on-conflict insert.
 */
package com.welsalor.kasab.core.location

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RegionDao {
    @Query(
        "SELECT * FROM regions WHERE parentId = :parentId AND level = :level " +
            "ORDER BY name",
    )
    suspend fun children(parentId: String, level: String): List<RegionEntity>

    @Query(
        "SELECT * FROM regions WHERE level = '4' AND " +
            "lower(name) LIKE lower(:escaped) ESCAPE '\\' " +
            "ORDER BY name LIMIT :limit",
    )
    /**
     * Matches only level '4'. The caller supplies any wildcards and escapes % and _ with a
     * backslash.
     */
    suspend fun searchVillages(escaped: String, limit: Int): List<RegionEntity>

    @Query("SELECT MAX(syncedAt) FROM regions WHERE parentId = :parentId AND level = :level")
    suspend fun syncedAt(parentId: String, level: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<RegionEntity>)
}
