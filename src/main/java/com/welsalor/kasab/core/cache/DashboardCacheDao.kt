/*
 * Reads and writes cached dashboard rows per user: get returns one match or null, put overwrites
 * on key conflict, delete removes one user's rows, and clear removes all.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DashboardCacheDao {
  @Query("SELECT * FROM dashboard_cache WHERE userId=:userId LIMIT 1")
  suspend fun get(userId: String): DashboardCacheEntity?

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun put(row: DashboardCacheEntity)

  @Query("DELETE FROM dashboard_cache WHERE userId=:userId")
  suspend fun delete(userId: String)

  @Query("DELETE FROM dashboard_cache")
  suspend fun clear()
}
