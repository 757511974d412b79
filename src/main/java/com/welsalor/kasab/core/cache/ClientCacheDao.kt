/*
 * Keeps a per-user client list in Room: reads sort by name ignoring case, and replace swaps a
 * user's rows for a fresh set inside one transaction, then trims them to a cap.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ClientCacheDao {
  @Query("SELECT * FROM clients_cache WHERE userId=:userId ORDER BY name COLLATE NOCASE ASC")
  suspend fun all(userId: String): List<ClientCacheEntity>

  @Query("SELECT * FROM clients_cache WHERE userId=:userId AND id=:id LIMIT 1")
  suspend fun find(userId: String, id: String): ClientCacheEntity?

  @Query("SELECT MAX(syncedAt) FROM clients_cache WHERE userId=:userId")
  suspend fun syncedAt(userId: String): Long?

  @Query("""
    DELETE FROM clients_cache
    WHERE userId=:userId AND id NOT IN (
      SELECT id FROM clients_cache WHERE userId=:userId ORDER BY name COLLATE NOCASE ASC LIMIT :keep
    )
  """)
  /**
   * Deletes the user's rows beyond the first keep in all()'s name order; with keep 2 and names
   * Ana, bob, Cici, only Cici is deleted.
   */
  suspend fun prune(userId: String, keep: Int = CacheTtl.MAX_CLIENTS)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insert(rows: List<ClientCacheEntity>)

  @Query("DELETE FROM clients_cache WHERE userId=:userId")
  suspend fun deleteForUser(userId: String)

  // @Transaction supaya fungsi suspend ini otomatis dibungkus transaksi Room
  @Transaction
  suspend fun replace(userId: String, rows: List<ClientCacheEntity>) {
    deleteForUser(userId)
    insert(rows)
    // Runs last so the cap counts the newly inserted rows.
    prune(userId)
  }

  @Query("DELETE FROM clients_cache")
  suspend fun clear()
}
