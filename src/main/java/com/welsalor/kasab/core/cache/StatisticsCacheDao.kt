/*
 * Room accessors for the per-user statistics cache: put overwrites any row with the same userId,
 * get returns null when nothing is cached, and the deletes drop one user or every row.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StatisticsCacheDao {

    /**
     * userId is the primary key, so at most one row can match.
     */
    @Query("SELECT * FROM statistics_cache WHERE userId = :userId LIMIT 1")
    suspend fun get(userId: String): StatisticsCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: StatisticsCacheEntity)

    @Query("DELETE FROM statistics_cache WHERE userId = :userId")
    suspend fun deleteForUser(userId: String)

    @Query("DELETE FROM statistics_cache")
    suspend fun clear()
}
