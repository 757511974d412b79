package com.welsalor.kasab.feature.jobs

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.CacheTtl
import com.welsalor.kasab.core.cache.PointLedgerCacheEntity
import com.welsalor.kasab.core.cache.saveVersionAfterLoad
import com.welsalor.kasab.core.cache.versionServesCache
import org.json.JSONObject

class JobsApi(private val cache: CacheStore) {

    /**
     * ListPointLedger — point ledger rows + total.
     */
    suspend fun listPointLedger(
        pageToken: String, pageSize: Int, query: String, sort: String, force: Boolean,
    ): Triple<List<LedgerRow>, String, Long> {
        val uid = cachedLists()
        // Only the first page with no query or sort is cached, so the cache never holds a filtered
        // or partial view; an empty uid turns caching off.
        val cacheable = pageToken.isEmpty() && query.isBlank() && sort.isBlank() && uid.isNotEmpty()
        val listKey = "ledger:$uid"
        if (!force && cacheable) {
            val c = cache.points.ledger(uid)
            if (c.isNotEmpty() && cache.versionServesCache(uid, "point_ledger", force, cacheable, cache.masterFresh(listKey, 900_000L)) {
                    pointLedgerServe()
                }) {
                // Cached results have no next page token, and the total is the cached row count.
                return Triple(c.map { it.toLedgerRow() }, "", c.size.toLong())
            }
        }
        val params = JSONObject().put("pageSize", pageSize)
        if (pageToken.isNotEmpty()) params.put("pageToken", pageToken)
        if (query.isNotBlank()) params.put("query", query)
        if (sort.isNotBlank()) params.put("sort", sort)
        val res = authed("/membership.v1.PointService/ListPointLedger", params) as JSONObject
        // Without a rows array nothing is cached and an empty, zero-total result is returned.
        val arr = res.optJSONArray("rows") ?: return Triple(emptyList(), "", 0L)
        val rows = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            LedgerRow(
                entryId = o.optString("entryId"),
                memberName = o.optString("memberName"),
                memberEmail = o.optString("memberEmail"),
                jobTitle = o.optString("jobTitle"),
                type = o.optString("type"),
                points = o.optInt("points"),
                createdAt = o.optString("createdAt"),
            )
        }
        // totalCount may arrive as a string, as 64-bit integers are in protobuf JSON, or as a
        // plain number.
        val total = res.optString("totalCount").toLongOrNull() ?: res.optLong("totalCount")
        if (cacheable) {
            // One stamp is shared by every row in this load.
            val stamp = CacheTtl.stamp()
            cache.points.replaceLedger(uid, rows.map {
                PointLedgerCacheEntity(
                    stableEntryId(it.entryId), uid, it.memberName, it.memberEmail,
                    it.jobTitle, it.type, it.points, it.createdAt, stamp,
                )
            })
            cache.markMaster(listKey, uid)
            cache.saveVersionAfterLoad(uid, "point_ledger") { pointLedgerServe() }
        }
        return Triple(rows, res.optString("nextPageToken"), total)
    }
}
