/*
 * Caches each user's assignments for Room, one row per id with its sync stamp. Reads give one
 * user's rows newest id first, all or of one status. replace and replaceStatuses delete and then
 * insert inside one transaction, so a reader never sees the emptied set.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface AssignmentCacheDao {

    @Query("SELECT * FROM my_assignments WHERE userId = :userId ORDER BY id DESC")
    suspend fun all(userId: String): List<AssignmentCacheEntity>

    @Query("SELECT * FROM my_assignments WHERE userId = :userId AND status = :status ORDER BY id DESC")
    suspend fun byStatus(userId: String, status: String): List<AssignmentCacheEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rows: List<AssignmentCacheEntity>)

    @Query("DELETE FROM my_assignments WHERE userId = :userId")
    suspend fun deleteForUser(userId: String)

    @Query("DELETE FROM my_assignments WHERE userId = :userId AND status IN (:statuses)")
    suspend fun deleteByStatuses(userId: String, statuses: List<String>)

    @Transaction
    suspend fun replace(userId: String, rows: List<AssignmentCacheEntity>) {
        deleteForUser(userId)
        insert(rows)
    }

    @Transaction
    suspend fun replaceStatuses(userId: String, statuses: List<String>, rows: List<AssignmentCacheEntity>) {
        // Only this user's rows whose status is listed are dropped, and an empty list drops none.
        // An incoming row still overwrites any row with the same id through REPLACE.
        deleteByStatuses(userId, statuses)
        insert(rows)
    }

    /**
     * Returns null when the user has no rows.
     */
    @Query("SELECT syncedAt FROM my_assignments WHERE userId = :userId ORDER BY syncedAt DESC LIMIT 1")
    suspend fun syncedAt(userId: String): Long?

    @Query("DELETE FROM my_assignments")
    suspend fun clear()
}
