package com.welsalor.kasab.feature.jobs

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.CacheTtl
import com.welsalor.kasab.core.cache.saveVersionAfterLoad
import com.welsalor.kasab.core.cache.versionServesCache
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

class JobsApi(
    private val cache: CacheStore,
) {
    // ── Assignments ───────────────────────────────────────────────────────

    /** List tasks assigned to the current user.
     *  Optional [status] filters to one status enum. Defaults to all assignments. */
    suspend fun listMyAssignments(
        status: String = "",
        statuses: List<String> = emptyList(),
        pageToken: String = "",
        pageSize: Int,
        force: Boolean = false,
    ): Page<AssignmentItem> {
        val uid = cachedLists()
        val firstPage = pageToken.isEmpty()
        // Only a first page of at least 25 rows with explicit statuses counts as the user's whole
        // list, so only that case reads or writes the cache.
        val wholeUserScope = firstPage && pageSize >= 25 && statuses.isNotEmpty()
        val isDone = statuses.isNotEmpty() && statuses.toSet() == StatusLabels.DONE_ASSIGNMENTS
        // Statuses are sorted so that any order maps to one key: ["b","a"] and ["a","b"] both give
        // "a,b".
        val cScope = "assign:" + uid + ":" + statuses.sorted().joinToString(",")
        val vKey = "assignments_cache:" + statuses.sorted().joinToString(",")
        // Cached done-only lists stay fresh for 15 minutes, all others for one minute.
        val stale = if (isDone) 900_000L else 60_000L
        if (!force && wholeUserScope && uid.isNotEmpty()) {
            val local = cache.assignments.all(uid).filter { statuses.contains(it.status) }
            // An empty cached set never counts as a hit, so it always goes to the network.
            if (local.isNotEmpty() &&
                versionServesCache(cache, uid, "assignments", force, true, cache.masterFresh(cScope, stale), vKey) {
                    fetchCacheVersions()
                }
            ) {
                return Page(local.map { it.toItem() }, nextPageToken = "", totalCount = local.size.toLong())
            }
        }
        val b = JSONObject()
        if (status.isNotEmpty()) b.put("status", status)
        if (statuses.isNotEmpty()) b.put("statuses", JSONArray(statuses))
        val page = JSONObject().put("pageSize", pageSize)
        if (pageToken.isNotEmpty()) page.put("pageToken", pageToken)
        b.put("page", page)
        val res = try {
            authed("/membership.v1.AssignmentService/ListMyAssignments", b)
        } catch (e: IOException) {
            // Offline: fall back to the cached rows of the requested statuses.
            if (wholeUserScope && uid.isNotEmpty()) {
                val cached = cache.assignments.all(uid).filter { statuses.contains(it.status) }
                if (cached.isNotEmpty()) return Page(cached.map { it.toItem() }, nextPageToken = "", totalCount = cached.size.toLong())
            }
            // Without matching cached rows the network error still reaches the caller.
            throw e
        }
        val arr = res.optJSONArray("assignments")
        // A missing "assignments" array yields an empty list.
        val items = arr?.let { a -> (0 until a.length()).map { parseAssignment(a.getJSONObject(it)) } }.orEmpty()
        if (wholeUserScope && uid.isNotEmpty()) {
            val stamp = CacheTtl.stamp()
            // Cached rows are written only in whole-user scope, so a partial page never replaces
            // them.
            cache.assignments.replaceStatuses(uid, statuses, items.map { it.toCache(uid, stamp) })
            cache.markMaster(cScope, uid)
            saveVersionAfterLoad(cache, uid, "assignments", vKey) {
                fetchCacheVersions()
            }
        }
        val p = res.optJSONObject("page")
        return Page(items, p?.optString("nextPageToken").orEmpty(), optLong(res, "totalCount"))
    }

}
