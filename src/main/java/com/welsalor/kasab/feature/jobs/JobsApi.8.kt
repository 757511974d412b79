package com.welsalor.kasab.feature.jobs

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.CacheTtl
import com.welsalor.kasab.core.cache.PointTotalsEntity
import com.welsalor.kasab.core.cache.saveVersionAfterLoad
import com.welsalor.kasab.core.cache.versionServesCache
import java.io.IOException
import org.json.JSONObject

class JobsApi(private val cache: CacheStore) {

    suspend fun cancelJob(id: String, reason: String?) {
        authed(
            "/membership.v1.JobService/CancelJob",
            JSONObject()
                .put("id", id)
                .put("reason", reason),
        )
        // Runs only when CancelJob returns without throwing.
        dropMyLists()
    }

    suspend fun getMyPoints(force: Boolean = false): Long {
        val uid = cachedLists()
        val key = "points:my:$uid"
        // Serve the cached total while it is fresh and the server's ledger version still matches.
        if (!force && uid.isNotEmpty()) {
            val entity = cache.points.totals(uid)
            if (entity != null) {
                val served = cache.versionServesCache(
                    uid,
                    "point_ledger",
                    force,
                    true,
                    cache.masterFresh(key, 60_000L),
                ) { pointLedgerVersion() }
                if (served) {
                    return entity.myPoints
                }
            }
        }
        val res = try {
            authed("/membership.v1.PointService/GetMyPoints", JSONObject())
        } catch (e: IOException) {
            // Offline: fall back to the cached total when there is one.
            if (uid.isEmpty()) throw e
            // On IOException the cached total is returned however stale, since freshness and
            // version are not checked here.
            val entity = cache.points.totals(uid) ?: throw e
            return entity.myPoints
        }
        // The total may arrive as a string (int64 in JSON) or as a number.
        val total = res.optString("total").toLongOrNull() ?: res.optLong("total")
        if (uid.isNotEmpty()) {
            val now = CacheTtl.stamp()
            val prev = cache.points.totals(uid)
            cache.points.putTotals(
                PointTotalsEntity(
                    uid,
                    total,
                    prev?.totalPoints ?: 0L,
                    now,
                ),
            )
            // Mark fresh and record the ledger version so calls within the next 60 seconds can be
            // served from cache.
            cache.markMaster(key, uid)
            cache.saveVersionAfterLoad(uid, "point_ledger") { pointLedgerVersion() }
        }
        return total
    }

}
