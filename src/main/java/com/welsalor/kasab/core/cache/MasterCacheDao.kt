/*
 * Room DAO for the cached master lists: platforms, occupation categories with their subcategories,
 * and job categories. Each replace method runs in one Room transaction that clears a table and
 * then inserts the new rows, so the clear and the insert commit or roll back together. An empty
 * list leaves the table empty.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface MasterCacheDao {

    @Query("SELECT * FROM platforms ORDER BY id ASC")
    suspend fun platforms(): List<PlatformCacheEntity>

    @Query("SELECT * FROM occupation_categories ORDER BY name ASC")
    suspend fun occupationCategories(): List<OccupationCategoryEntity>

    /**
     * Unlike the other reads, this query has no ORDER BY, so subcategory order is unspecified.
     */
    @Query("SELECT * FROM occupation_subcategories")
    suspend fun occupationSubs(): List<OccupationSubEntity>

    /**
     * REPLACE means that a row whose id is already stored overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlatforms(rows: List<PlatformCacheEntity>)

    @Query("DELETE FROM platforms")
    suspend fun clearPlatforms()

    @Transaction
    suspend fun replacePlatforms(rows: List<PlatformCacheEntity>) {
        clearPlatforms()
        insertPlatforms(rows)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOccupationCategories(rows: List<OccupationCategoryEntity>)

    @Query("DELETE FROM occupation_categories")
    suspend fun clearOccupationCategories()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOccupationSubs(rows: List<OccupationSubEntity>)

    @Query("DELETE FROM occupation_subcategories")
    suspend fun clearOccupationSubs()

    @Transaction
    suspend fun replaceOccupations(categories: List<OccupationCategoryEntity>, subs: List<OccupationSubEntity>) {
        clearOccupationSubs()
        clearOccupationCategories()
        insertOccupationCategories(categories)
        insertOccupationSubs(subs)
    }

    /**
     * Inactive rows stay stored until the next replace or clear, but this read never returns them.
     */
    @Query("SELECT * FROM job_categories WHERE isActive = 1 ORDER BY name ASC")
    suspend fun jobCategories(): List<JobCategoryCacheEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertJobCategories(rows: List<JobCategoryCacheEntity>)

    @Query("DELETE FROM job_categories")
    suspend fun clearJobCategories()

    @Transaction
    suspend fun replaceJobCategories(rows: List<JobCategoryCacheEntity>) {
        clearJobCategories()
        insertJobCategories(rows)
    }

    /**
     * Empties all four master tables in a single transaction. Notification rows are not touched.
     */
    @Transaction
    suspend fun clearAllMaster() {
        clearPlatforms()
        clearOccupationSubs()
        clearOccupationCategories()
        clearJobCategories()
    }
}
