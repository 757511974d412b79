/*
 * Stores cached article rows per user. It reads a user's newest rows, reports when that user's
 * cache was last synced, and swaps the user's whole set in one transaction.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ArticleCacheDao {
    @Query("SELECT * FROM article_cache WHERE userId = :userId ORDER BY sortAt DESC, id DESC LIMIT :limit")
    suspend fun latest(userId: String, limit: Int = 50): List<ArticleCacheEntity>

    /**
     * COALESCE turns a user with no rows into 0 instead of null.
     */
    @Query("SELECT COALESCE(MAX(syncedAt), 0) FROM article_cache WHERE userId = :userId")
    suspend fun syncedAt(userId: String): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rows: List<ArticleCacheEntity>)

    @Query("DELETE FROM article_cache WHERE userId = :userId")
    suspend fun deleteForUser(userId: String)

    /**
     * If the insert fails, the delete is rolled back, so the user keeps the old rows.
     */
    @Transaction
    suspend fun replace(userId: String, rows: List<ArticleCacheEntity>) {
        deleteForUser(userId)
        insert(rows)
    }

    @Query("DELETE FROM article_cache")
    suspend fun clear()
}
