package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface ProfileCacheDao {
    /**
     * userId is the primary key, so this returns the same single row as get; LIMIT 1 changes
     * nothing.
     */
    @Query("SELECT * FROM cached_profile WHERE userId = :userId LIMIT 1")
    suspend fun latest(userId: String): ProfileSnapshotEntity?

    @Upsert
    suspend fun put(row: ProfileSnapshotEntity)

    @Query("SELECT * FROM cached_profile WHERE userId = :userId")
    suspend fun get(userId: String): ProfileSnapshotEntity?

    @Query("DELETE FROM cached_profile WHERE userId = :userId")
    suspend fun delete(userId: String)

    @Query("DELETE FROM cached_profile")
    suspend fun clear()
}
