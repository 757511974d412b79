@file:JvmName("SyncGateKt")

package com.welsalor.kasab.core.cache

/**
 * Serve the cache fresh (no fetch) when the server's version [remoteStamp] still matches the one we last
 * stored for [resource]:
 *
 * - stored == remote -> data unchanged -> true (cache reused with NO fetch),
 * - stored != remote (changed, or never stamped) -> false (caller fetches + persists via [saveVersionAfterLoad]),
 * - [remoteStamp] returns null -> fall back to the plain TTL [ttlFresh].
 *
 * [force] always fetches. Returns false when there is nothing cached or no signed-in [userId].
 *
 * [cacheKey] keys the STORED stamp; it defaults to [resource]. Resources whose data differs per argument
 * should pass a distinct per-scope [cacheKey] but keep [resource] as the SyncService name for [remoteStamp].
 */
suspend fun CacheStore.versionServesCache(
    userId: String,
    resource: String,
    force: Boolean = false,
    hasCache: Boolean,
    ttlFresh: Boolean,
    cacheKey: String = resource,
    remoteStamp: suspend () -> String?,
): Boolean {
    // Checked before polling, so forced loads and empty caches never make a network call.
    if (force || !hasCache || userId.isEmpty()) return false
    val stored = syncVersion(userId, cacheKey)
    // A null stamp means no answer from the server, so the time-based freshness decides instead.
    val current = remoteStamp() ?: return ttlFresh
    return stored == current
}

/** After a fresh fetch persists data, record the server's current version [resource] stamp (best-effort). */
suspend fun CacheStore.saveVersionAfterLoad(
    userId: String,
    resource: String,
    cacheKey: String = resource,
    remoteStamp: suspend () -> String?,
) {
    // With no stamp, the previously stored one is left unchanged.
    val v = remoteStamp() ?: return
    putSyncVersion(userId, cacheKey, v)
}
