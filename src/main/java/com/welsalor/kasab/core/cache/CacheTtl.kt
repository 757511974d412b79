/*
 * Holds cache lifetimes in milliseconds and row caps, and judges whether a stamp is still fresh.
 * isStale is simply the negation of isFresh.
 */
package com.welsalor.kasab.core.cache

object CacheTtl {
    const val PROFILE_MS = 30 * 60 * 1000L
    const val POINTS_MS = 60 * 1000L
    const val STATS_MS = 15 * 60 * 1000L
    const val DASHBOARD_MS = 60 * 1000L
    const val ASSIGNMENTS_MS = 60 * 1000L
    const val JOBS_MS = 60 * 1000L
    const val CLIENTS_MS = 10 * 60 * 1000L
    const val NOTIFICATIONS_MS = 5 * 60 * 1000L
    const val UNREAD_MS = 60 * 1000L
    const val ARTICLES_MS = 90 * 1000L
    const val LEDGER_MS = 15 * 60 * 1000L
    const val JOB_DONE_MS = 15 * 60 * 1000L
    /**
     * The Long first factor keeps 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 from overflowing Int.
     */
    const val MASTER_MS = 30L * 24 * 60 * 60 * 1000
    const val REGIONS_MS = 90L * 24 * 60 * 60 * 1000

    const val MAX_JOBS = 300
    const val MAX_CLIENTS = 300
    const val MAX_LEDGER = 200
    const val MAX_NOTIFICATIONS = 200
    fun isStale(syncedAt: Long, ttlMs: Long, now: Long = System.currentTimeMillis()): Boolean =
        !isFresh(syncedAt, ttlMs, now)

    fun isFresh(syncedAt: Long, ttlMs: Long, now: Long = System.currentTimeMillis()): Boolean {
        if (syncedAt <= 0) return false
        val age = now - syncedAt
        // A future stamp has negative age and counts as stale. With POINTS_MS, an age of 60,000 is
        // fresh and 60,001 is not.
        return age in 0..ttlMs
    }

    fun stamp(now: Long = System.currentTimeMillis()): Long = now
}
