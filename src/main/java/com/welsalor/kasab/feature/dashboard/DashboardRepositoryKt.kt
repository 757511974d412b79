package com.welsalor.kasab.feature.dashboard

import com.welsalor.kasab.core.cache.DashboardCacheEntity

/**
 * The arguments are positional and several share a type, so they must follow
 * DashboardCacheEntity's parameter order exactly.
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
