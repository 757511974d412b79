/*
 * Caches per-user point totals and ledger rows in Room. Totals are one row per user. The ledger is
 * refreshed wholesale by replaceLedger, whose delete, insert and prune run in one transaction, so
 * a reader sees either the old set or the new capped set.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert

@Dao
interface PointsCacheDao {
    @Query("SELECT * FROM point_totals WHERE userId = :userId")
    suspend fun totals(userId: String): PointTotalsEntity?

    @Upsert
    suspend fun putTotals(row: PointTotalsEntity)

    @Query("DELETE FROM point_ledger WHERE userId = :userId")
    suspend fun deleteLedger(userId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLedger(rows: List<PointLedgerCacheEntity>)

    /** Replace the user's cached ledger with [rows], then prune it. */
    @Transaction
    suspend fun replaceLedger(userId: String, rows: List<PointLedgerCacheEntity>) {
        // Deleting first drops rows that are missing from the new list.
        deleteLedger(userId)
        insertLedger(rows)
        // Pruning runs last, so the cap also trims an oversized incoming list.
        pruneLedger(userId)
    }

    /** Drop everything past the newest [keep] ledger rows. */
    @Query(
        "DELETE FROM point_ledger WHERE userId = :userId AND entryId NOT IN " +
            "(SELECT entryId FROM point_ledger WHERE userId = :userId " +
            "ORDER BY entryId DESC LIMIT :keep)",
    )
    /**
     * Newest means highest entryId, not latest createdAt: with keep 2 and ids 5, 7, 9, only 5 is
     * deleted.
     */
    suspend fun pruneLedger(userId: String, keep: Int = CacheTtl.MAX_LEDGER)

    @Query("SELECT * FROM point_ledger WHERE userId = :userId ORDER BY entryId DESC")
    suspend fun ledger(userId: String): List<PointLedgerCacheEntity>

    /** Newest ledger `syncedAt` for the user. */
    @Query("SELECT MAX(syncedAt) FROM point_ledger WHERE userId = :userId")
    suspend fun ledgerSyncedAt(userId: String): Long?

    @Query("DELETE FROM point_totals")
    suspend fun clear()
}
