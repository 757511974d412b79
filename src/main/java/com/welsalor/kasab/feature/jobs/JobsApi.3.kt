package com.welsalor.kasab.feature.jobs

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.CacheTtl
import java.io.IOException
import org.json.JSONObject

class JobsApi(
    private val cache: CacheStore,
)
{

    suspend fun getJob(id: String): JobItem {
        // An empty uid turns off the cache for both the offline fallback and storing the fetched
        // job.
        val uid = cachedLists()
        val resp = try {
            authed(
                "/membership.v1.JobService/GetJob",
                JSONObject().put("id", id),
            )
        } catch (e: IOException) {
            // Offline: serve the single job from the cache when
            // the live GetJob could not be reached.
            if (uid.isEmpty()) throw e
            cache.jobs.find(uid, id)?.let { return it.toItem() } ?: throw e
        }
        // A response without "job" parses as an empty object, and the resulting blank id keeps it
        // out of the cache below.
        val job = parseJob(resp.optJSONObject("job") ?: JSONObject())
        if (uid.isNotEmpty() && job.id.isNotEmpty()) {
            cache.jobs.insert(listOf(job.toCache(uid, CacheTtl.stamp())))
            cache.jobs.prune(uid)
        }
        return job
    }

    suspend fun takeJob(jobId: String, idempotencyKey: String): String {
        val resp = authed(
            "/membership.v1.AssignmentService/TakeJob",
            JSONObject().put("jobId", jobId),
            mapOf("Idempotency-Key" to idempotencyKey),
        )
        // Taking a job changes the user's lists, so the cached copies are dropped
        dropMyLists()
        // Yields an empty string when assignmentId is absent.
        return resp.optString("assignmentId")
    }

}
