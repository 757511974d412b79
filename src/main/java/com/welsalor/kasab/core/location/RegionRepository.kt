package com.welsalor.kasab.core.location

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.CacheTtl
import com.welsalor.kasab.core.cache.SyncGate
import com.welsalor.kasab.core.cache.saveVersionAfterLoad
import com.welsalor.kasab.core.cache.versionServesCache
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.feature.onboarding.RegionNode
import java.io.IOException

/**
 * Hierarchical region picker source: local mirror first, then the member API, mirrored back. Children are
 * served from the cache while it is fresh and the "regions" sync version allows it.
 */
class RegionRepository(
    private val api: MemberApi,
    private val dao: RegionDao,
    private val cache: CacheStore,
    private val syncGate: SyncGate,
) {
    /** Children of a region node ("0" root) at the given level; cache-first within TTL, then mirror back. */
    suspend fun children(parentId: String, level: String): List<RegionNode> {
        // An empty id is treated as the root, so "" and "0" read and write the same cache rows.
        val pid = if (parentId.isEmpty()) "0" else parentId
        val cached = dao.children(pid, level)
        // 90 days
        val mirrored = CacheTtl.isFresh(dao.syncedAt(pid, level) ?: 0L, CacheTtl.REGIONS_MS)
        if (cached.isNotEmpty() &&
            cache.versionServesCache(api.currentUserId(), "regions", hasCache = true, ttlFresh = mirrored) {
                syncGate.stamp("regions")
            }
        ) return cached.map { it.toNode() }
        try {
            val remote = api.listRegions(parentId = pid, level = level)
            if (remote.isEmpty()) return cached.map { it.toNode() } // nothing from the server → keep the cache
            dao.upsertAll(remote.map { it.toEntity(pid, level) })
            cache.saveVersionAfterLoad(api.currentUserId(), "regions") { syncGate.stamp("regions") }
            // Re-reads the mirror so rows cached earlier but absent from this response are still
            // returned.
            return dao.children(pid, level).map { it.toNode() }
        } catch (e: IOException) {
            // A network failure surfaces only when there is nothing to fall back on; otherwise
            // stale rows are served.
            if (cached.isEmpty()) throw e
            return cached.map { it.toNode() }
        }
    }

    /**
     * Village (level 4) search by name: served from the local cache when it has hits, otherwise one server
     * query whose results are merged into the cache.
     */
    suspend fun searchVillages(query: String, limit: Int = 20): List<RegionNode> {
        // LIKE metachars in the query are escaped so they match literally; the wildcards around it
        // match the query anywhere in the name, as the server's search does.
        val cachedHits =
            dao.searchVillages("%${escapeLike(query)}%", limit)
        if (cachedHits.isNotEmpty()) return cachedHits.map { it.toNode() }
        val remote = api.listRegions(parentId = "0", level = "4", query = query, limit = limit)
        // Search hits have no known parent, so they are stored with an empty parent id.
        dao.upsertAll(remote.map { it.toEntity("", "4") })
        return remote
    }

    companion object {
        /**
         * `%`, `_`, and the escape char `\` itself are escaped with `\`, so in a LIKE ... ESCAPE '\' query
         * they match literally rather than act as wildcards.
         */
        fun escapeLike(raw: String): String =
            buildString(raw.length) {
                for (c in raw) {
                    // Example: "50%_a" becomes "50\%\_a".
                    if (c == '%' || c == '_' || c == '\\') append('\\')
                    append(c)
                }
            }
    }

    /**
     * An empty path falls back to the node's own name.
     */
    private fun RegionEntity.toNode() =
        RegionNode(id, name, code, postalCode, path.ifEmpty { name }, provinceId, regencyId, districtId)

    /**
     * Each write stamps the current time, which restarts the 90-day freshness window.
     */
    private fun RegionNode.toEntity(parentId: String, level: String) =
        RegionEntity(id, parentId, level, code, name, postalCode, path, provinceId, regencyId, districtId, System.currentTimeMillis())
}
