/*
 * Stores one version token per user and resource pair. put overwrites the token for that pair, and
 * remove makes the next get return null; deleteForUser and clear drop the tokens for one user or
 * for everyone.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface ResourceVersionsDao {
    /** The last-seen version token for a resource, or null if none is stored. */
    @Query("SELECT version FROM resource_versions WHERE userId = :userId AND resource = :resource")
    suspend fun get(userId: String, resource: String): String?

    @Upsert
    suspend fun put(row: ResourceVersionEntity)

    @Query("DELETE FROM resource_versions WHERE userId = :userId AND resource = :resource")
    suspend fun remove(userId: String, resource: String)

    @Query("DELETE FROM resource_versions WHERE userId = :userId")
    suspend fun deleteForUser(userId: String)

    @Query("DELETE FROM resource_versions")
    suspend fun clear()
}
