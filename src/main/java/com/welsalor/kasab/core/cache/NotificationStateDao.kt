/*
 * Room DAO for each user's single notification_state row; put replaces any row that has the same
 * userId primary key.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NotificationStateDao {
    /**
     * Returns null when the user has no row.
     */
    @Query("SELECT * FROM notification_state WHERE userId = :userId LIMIT 1")
    suspend fun get(userId: String): NotificationStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: NotificationStateEntity)

    @Query("DELETE FROM notification_state WHERE userId = :userId")
    suspend fun delete(userId: String)

    /**
     * Unlike delete, clear removes every user's row.
     */
    @Query("DELETE FROM notification_state")
    suspend fun clear()
}
