/*
 * Reads and writes the last-known profile snapshot per user. userId is the table's primary key, so
 * latest and get return the same single row or null, and put replaces it.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface ProfileCacheDao {
    @Query("SELECT * FROM profile_snapshot WHERE userId = :userId LIMIT 1")
    suspend fun latest(userId: String): ProfileSnapshotEntity?

    @Upsert
    suspend fun put(row: ProfileSnapshotEntity)

    @Query("SELECT * FROM profile_snapshot WHERE userId = :userId")
    suspend fun get(userId: String): ProfileSnapshotEntity?

    @Query("DELETE FROM profile_snapshot WHERE userId = :userId")
    suspend fun delete(userId: String)

    @Query("DELETE FROM profile_snapshot")
    suspend fun clear()
}
