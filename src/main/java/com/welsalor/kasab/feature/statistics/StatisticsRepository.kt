/*
 * Defines access to statistics: a per-user cache stored with a timestamp, a remote fetch, and
 * sync-time bookkeeping.
 */
package com.welsalor.kasab.feature.statistics

interface StatisticsRepository {
    suspend fun cached(userId: String): MemberStatistics?
    suspend fun fetch(): MemberStatistics
    suspend fun serveCache(userId: String, force: Boolean, ttlFresh: Boolean): Boolean
    suspend fun save(userId: String, stats: MemberStatistics, stamp: Long)
    suspend fun markSynced(userId: String)
    suspend fun syncedAt(userId: String): Long
}
