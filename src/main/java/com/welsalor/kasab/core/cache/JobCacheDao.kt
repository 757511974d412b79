package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface JobCacheDao {
    @Query("SELECT * FROM jobs_cache WHERE userId = :userId ORDER BY publishedAt DESC")
    suspend fun all(userId: String): List<JobCacheEntity>

    @Query("SELECT * FROM jobs_cache WHERE userId = :userId AND id = :id LIMIT 1")
    suspend fun find(userId: String, id: String): JobCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rows: List<JobCacheEntity>)

    @Query("DELETE FROM jobs_cache WHERE userId = :userId")
    suspend fun deleteForUser(userId: String)

    /**
     * Returns null when the user has no cached rows.
     */
    @Query("SELECT MAX(syncedAt) FROM jobs_cache WHERE userId = :userId")
    suspend fun syncedAt(userId: String): Long?

    @Query("DELETE FROM jobs_cache")
    suspend fun clear()

    /**
     * Keeps only the user's newest rows by syncedAt, then id. For example, 350 rows with keep 300
     * deletes the oldest 50.
     */
    @Query("DELETE FROM jobs_cache WHERE userId = :userId AND id NOT IN (SELECT id FROM jobs_cache WHERE userId = :userId ORDER BY syncedAt DESC, id DESC LIMIT :keep)")
    suspend fun prune(userId: String, keep: Int = CacheTtl.MAX_JOBS)

    /** Ganti cache user dalam satu transaksi: hapus lama, tulis baru. */
    @Transaction
    suspend fun replace(userId: String, rows: List<JobCacheEntity>) {
        // Deleting before inserting drops jobs that are missing from rows. An empty list just
        // clears the user's cache.
        deleteForUser(userId)
        insert(rows)
    }
}
