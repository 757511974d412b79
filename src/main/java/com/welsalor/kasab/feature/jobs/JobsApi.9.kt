package com.welsalor.kasab.feature.jobs

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.CacheTtl
import com.welsalor.kasab.core.cache.PointTotalsEntity
import java.io.IOException
import org.json.JSONObject

/**
 * Job and point calls over Connect-RPC JSON, backed by the local cache.
 */
class JobsApi(
    private val cache: CacheStore,
) {

    suspend fun pointSummary(): Long {
        // Serve the cached total while the per-user key is still fresh
        val uid = cachedLists()
        val key = "points:total:$uid"
        // 60 s grace for the cached total
        if (uid.isNotEmpty() && cache.masterFresh(key, 60_000L)) {
            // A stored total of zero or less counts as a miss and is fetched again.
            cache.points.totals(uid)?.let { hit ->
                if (hit.totalPoints > 0) return hit.totalPoints
            }
        }
        val res = try {
            // PointSummary returns {totalPoints}
            authed("/membership.v1.PointService/PointSummary", JSONObject())
        } catch (e: IOException) {
            // Transient: prefer the last good points over surfacing a failure
            if (uid.isEmpty()) throw e
            // This fallback ignores the grace window, returning any stored total however old.
            val prev = cache.points.totals(uid) ?: throw e
            return prev.totalPoints
        }
        // Connect JSON sends int64 as a string, so "1250" parses to 1250; a bare number falls back
        // to optLong, and a missing field gives 0.
        val totalPoints = res.optString("totalPoints").toLongOrNull() ?: res.optLong("totalPoints")
        if (uid.isNotEmpty()) {
            // Persist the total to the points cache, keeping the stored personal points
            val stamp = CacheTtl.stamp()
            val prev = cache.points.totals(uid)
            cache.points.putTotals(
                PointTotalsEntity(uid, prev?.myPoints ?: 0L, totalPoints, stamp)
            )
            // Marked after the row is written, so the key turns fresh only once totals exist.
            cache.markMaster(key, uid)
        }
        return totalPoints
    }

}
