package com.welsalor.kasab.feature.jobs

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.CacheTtl
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

class JobsApi(private val cache: CacheStore) {

    /** A page of jobs. The default open-catalogue page is served from the cache while it is
     *  fresh, and from the cache when the server cannot be reached. */
    suspend fun listJobs(
        statuses: List<String>,
        pageToken: String = "",
        pageSize: Int = 50,
        query: String = "",
        clientId: String = "",
        categoryId: String = "",
        dateFrom: String = "",
        dateTo: String = "",
        onlyTakeableByMe: Boolean = false,
    ): Page<JobItem> {
        // An empty result becomes null, which turns off both cache reads and writes below.
        val user = cachedLists().ifEmpty { null }
        // only the default, unfiltered open-catalogue page is cacheable; anything narrower is live.
        val cacheable = onlyTakeableByMe && pageToken.isEmpty() &&
            statuses == listOf("available") && query.isBlank() && clientId.isEmpty() &&
            categoryId.isEmpty() && dateFrom.isEmpty() && dateTo.isEmpty() &&
            pageSize >= 50
        val okey = "jobs_available:${user ?: ""}"
        val cachedAll = if (cacheable && !user.isNullOrEmpty() && cache.masterFresh(okey, 60_000L)) cache.jobs.all(user) else null
        // Only available jobs with no assignment of mine are served from cache; if none remain,
        // the request goes to the server.
        val cachedFresh = cachedAll?.filter { it.status == "available" && it.myAssignmentId.isEmpty() }
        // A cached page holds the whole set, so it has no next token and its total equals its
        // size.
        if (!cachedFresh.isNullOrEmpty()) return Page(cachedFresh.map { it.toItem() }, "", cachedFresh.size.toLong())
        val body = JSONObject().put("pageSize", pageSize).apply {
            if (statuses.isNotEmpty()) put("statuses", JSONArray(statuses))
            if (pageToken.isNotEmpty()) put("pageToken", pageToken)
            if (query.isNotBlank()) put("query", query)
            if (clientId.isNotEmpty()) put("clientId", clientId)
            if (categoryId.isNotEmpty()) put("categoryId", categoryId)
            if (dateFrom.isNotEmpty()) put("dateFrom", dateFrom)
            if (dateTo.isNotEmpty()) put("dateTo", dateTo)
            if (onlyTakeableByMe) put("onlyTakeableByMe", true)
        }
        val res = try {
            authed("/membership.v1.JobService/ListJobs", body)
        } catch (e: IOException) {
            // This fallback ignores the freshness limit; with no usable cached jobs, the
            // IOException is rethrown.
            val stale = (if (cacheable && !user.isNullOrEmpty()) cache.jobs.all(user) else null)?.filter { it.status == "available" && it.myAssignmentId.isEmpty() }
            if (!stale.isNullOrEmpty()) return Page(stale.map { it.toItem() }, "", stale.size.toLong())
            throw e
        }
        val arr = res.optJSONArray("jobs")
        // A response without "jobs" gives an empty page, not an error.
        val jobs = if (arr == null) emptyList() else (0 until arr.length()).map { parseJob(arr.getJSONObject(it)) }
        if (cacheable && !user.isNullOrEmpty()) {
            val now = CacheTtl.stamp()
            // The server page replaces the user's cached set, so jobs it no longer lists drop out.
            cache.jobs.replace(user, jobs.map { it.toCache(user, now) })
            cache.jobs.prune(user)
            // This is marked after replace and prune, so the key counts as fresh only once the new
            // set is stored.
            cache.markMaster(okey, user)
        }
        return Page(
            jobs,
            nextPageToken = res.optString("nextPageToken"),
            totalCount = optLong(res, "totalCount"),
        )
    }
}
