/*
 * Per-user cache of notifications. Rows are read newest first, marked read one at a time or all
 * together, and replaced wholesale. The replace method deletes the user's rows, inserts the new
 * ones, then prunes to the newest CacheTtl.MAX_NOTIFICATIONS, all in one transaction.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface NotificationCacheDao {
    @Query("SELECT * FROM notifications WHERE userId = :userId ORDER BY createdAt DESC, id DESC")
    suspend fun all(userId: String): List<NotificationCacheEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rows: List<NotificationCacheEntity>)

    @Query("DELETE FROM notifications WHERE userId = :userId")
    suspend fun deleteForUser(userId: String)

    @Transaction
    suspend fun replace(userId: String, rows: List<NotificationCacheEntity>) {
        deleteForUser(userId)
        insert(rows)
        // Pruning after the insert caps the user's rows even when the incoming list exceeds the
        // limit.
        prune(userId)
    }

    @Query("UPDATE notifications SET read = 1 WHERE userId = :userId AND id = :id")
    suspend fun markRead(userId: String, id: String)

    @Query("UPDATE notifications SET read = 1 WHERE userId = :userId")
    suspend fun markAllRead(userId: String)

    /**
     * With no ORDER BY, the row used is unspecified. The result is null when the user has no
     * cached rows.
     */
    @Query("SELECT syncedAt FROM notifications WHERE userId = :userId LIMIT 1")
    suspend fun syncedAt(userId: String): Long?

    @Query(
        """
        DELETE FROM notifications
        WHERE userId = :userId
        AND id NOT IN (
          SELECT id FROM notifications
          WHERE userId = :userId
          ORDER BY createdAt DESC, id DESC
          LIMIT :keep
        )
        """,
    )
    /**
     * Keeps the top keep rows in the same order that all() returns them. For example, with keep 50
     * and 60 rows, the 10 oldest are deleted. A keep of 0 deletes all of the user's rows.
     */
    suspend fun prune(userId: String, keep: Int = CacheTtl.MAX_NOTIFICATIONS)

    /**
     * Unlike deleteForUser, this removes the rows of every user.
     */
    @Query("DELETE FROM notifications")
    suspend fun clear()
}
