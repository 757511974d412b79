package com.welsalor.kasab.feature.jobs

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.PointLedgerCacheEntity

class JobsApi(
    private val api: ApiService,
    private val cache: CacheStore,
) {

    /** Cached point ledger of the cached user, with its sync time; empty when no user id is cached. */
    suspend fun cachedLedger(): Pair<List<LedgerRow>, Long> {
        val uid = cachedLists()
        // An empty id returns before any ledger query.
        if (uid.isEmpty()) return emptyList<LedgerRow>() to 0L
        val rows = cache.points.ledger(uid)
        // A missing sync time becomes 0, the same value returned when no user id is cached.
        val ts = cache.points.ledgerSyncedAt(uid) ?: 0L
        return rows.map { it.toLedgerRow() } to ts
    }

    // Numeric ids are used as they are; other non-empty ids fall back to their hash.
    private fun stableEntryId(raw: String): Long =
        raw.toLongOrNull() ?: if (raw.isEmpty()) 0L else raw.hashCode().toLong()

    /**
     * The cached Long entry id goes back to LedgerRow as a string.
     */
    private fun PointLedgerCacheEntity.toLedgerRow() =
        LedgerRow(
            entryId = entryId.toString(),
            memberName = memberName,
            memberEmail = memberEmail,
            jobTitle = jobTitle,
            kind = kind,
            points = points,
            createdAt = createdAt,
        )

}
