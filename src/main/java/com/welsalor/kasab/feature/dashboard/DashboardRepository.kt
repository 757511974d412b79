/*
 * Declares the dashboard data operations: profile lookup, cache reads, remote fetch, saving and
 * marking as synced. It also maps a DashboardUiState to a DashboardCacheEntity row, serialising
 * the missing-platform list and the latest article through DashboardCacheCodec.
 */
package com.welsalor.kasab.feature.dashboard

import com.welsalor.kasab.core.cache.DashboardCacheEntity
import com.welsalor.kasab.feature.articles.ArticleSummary

interface DashboardRepository {
    suspend fun profileName(userId: String): String?
    suspend fun cached(userId: String): DashboardCacheEntity?
    suspend fun cachedArticle(): ArticleSummary?
    suspend fun serveCache(userId: String, force: Boolean, ttlFresh: Boolean): Boolean
    suspend fun fetch(isStaff: Boolean): DashboardSnapshot
    suspend fun save(userId: String, state: DashboardUiState, stamp: Long)
    suspend fun markSynced(userId: String)
}

/**
 * The arguments are positional, so their order must match the DashboardCacheEntity constructor.
 * The caller's stamp is stored unchanged as the last field.
 */
internal fun DashboardUiState.toCacheEntity(userId: String, stamp: Long) = DashboardCacheEntity(
    userId,
    availableJobs,
    myWorking,
    myDone,
    myPoints,
    unread,
    reviewQueue,
    pendingMembers,
    staffClosed,
    totalPoints,
    DashboardCacheCodec.encodeMissing(sosmedMissing),
    DashboardCacheCodec.encodeArticle(latestArticle),
    articleTotal,
    stamp,
)
