/*
 * Keeps one sync stamp per cache key in cache_meta, where put overwrites an existing key.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CacheMetaDao {

    @Query("SELECT * FROM cache_meta WHERE key = :key")
    suspend fun get(key: String): CacheMetaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: CacheMetaEntity)

    @Query("DELETE FROM cache_meta WHERE key = :key")
    suspend fun remove(key: String)

    /**
     * Matches the userId column, not the key, so rows left with the default empty userId survive.
     */
    @Query("DELETE FROM cache_meta WHERE userId = :userId")
    suspend fun deleteForUser(userId: String)

    @Query("DELETE FROM cache_meta")
    suspend fun clear()
}
