package com.welsalor.kasab.feature.jobs

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.SyncGate
import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.SessionManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Job and assignment calls that go through the session's auth wrapper, with the current user's
 * cached lists keyed by that user's id.
 */
class JobsApi(
    private val client: ConnectClient,
    private val sessions: SessionManager,
    private val cache: CacheStore,
    private val syncGate: SyncGate,
    /** Supplies the current user's id, the owner of the per-user cache rows. */
    private val userId: () -> String,
) {
    /** The current user's id — the owner of their job/assignment cache rows. */
    private suspend fun cachedLists(): String = userId().trim()

    /**
     * Drop the current user's cached job and assignment lists and dashboard entry.
     * Does nothing when no user id is available.
     */
    private suspend fun dropMyLists() {
        val uid = cachedLists()
        // A blank or whitespace-only id trims to empty, so nothing is deleted when there is no
        // owner to scope the rows to.
        if (uid.isEmpty()) return
        // These three deletes run one after another, so if a later one fails, the earlier ones
        // stay removed.
        cache.jobs.deleteForUser(uid)
        cache.assignments.deleteForUser(uid)
        cache.dashboard.delete(uid)
    }

    /** An authenticated call made through [SessionManager.withAuth]. */
    private suspend fun authed(
        procedure: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject = sessions.withAuth { client.call(procedure, body, headers) }

    /**
     * Keeps order and drops blank entries. A null array gives an empty list, and ["a", "", " ",
     * "b"] gives ["a", "b"].
     */
    private fun strings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }
    }

    /**
     * A long read defensively: a numeric string is parsed first, and a bare JSON number is
     * accepted as a fallback, so either shape decodes.
     */
    private fun JSONObject.optLong(key: String): Long =
        optString(key).toLongOrNull() ?: optLong(key)

    /**
     * Never throws on missing keys. An absent string becomes "", an absent int 0 and an absent
     * boolean false, so a missing field reads the same as an explicit zero or false.
     */
    private fun parseJob(job: JSONObject) = JobItem(
        id = job.optString("id"),
        title = job.optString("title"),
        description = job.optString("description"),
        status = job.optString("status"),
        quota = job.optInt("quota"),
        takenCount = job.optInt("takenCount"),
        releasedCount = job.optInt("releasedCount"),
        pointsValue = job.optInt("pointsValue"),
        workDurationMinutes = job.optInt("workDurationMinutes"),
        categoryName = job.optString("categoryName"),
        clientName = job.optString("clientName"),
        claimMode = job.optString("claimMode"),
        evidenceRequired = job.optBoolean("evidenceRequired"),
        locationText = job.optString("locationText"),
        hardDeadlineAt = job.optString("hardDeadlineAt"),
        publishedAt = job.optString("publishedAt"),
        recipientCount = job.optInt("recipientCount"),
        canTake = job.optBoolean("canTake"),
        takeReason = job.optString("takeReason"),
        myAssignmentId = job.optString("myAssignmentId"),
        myAssignmentStatus = job.optString("myAssignmentStatus"),
        myDueAt = job.optString("myDueAt"),
        // Work-duration fields: the assignment start/due hint and the duration bounds.
        myStartedAt = job.optString("myStartedAt"),
        myWorkDueAt = job.optString("myWorkDueAt"),
        myWorkDurationMinutes = job.optInt("myWorkDurationMinutes"),
        durationMinMinutes = job.optInt("durationMinMinutes"),
        durationMaxMinutes = job.optInt("durationMaxMinutes"),
        // Creator, display title, submit grace period and version.
        createdBy = job.optString("createdBy"),
        displayTitle = job.optString("displayTitle"),
        submitGraceMinutes = job.optInt("submitGraceMinutes"),
        version = job.optInt("version"),
    )

    /**
     * The same defaults apply here: a missing id or status decodes as "", and missing points
     * decode as 0.
     */
    private fun parseAssignment(assignment: JSONObject) = AssignmentItem(
        id = assignment.optString("id"),
        jobId = assignment.optString("jobId"),
        status = assignment.optString("status"),
        jobTitle = assignment.optString("jobTitle"),
        jobStatus = assignment.optString("jobStatus"),
        dueAt = assignment.optString("dueAt"),
        revisionDueAt = assignment.optString("revisionDueAt"),
        pointsSnapshot = assignment.optInt("pointsSnapshot"),
        jobPointsValue = assignment.optInt("jobPointsValue"),
        // Work-window fields.
        startedAt = assignment.optString("startedAt"),
        workDueAt = assignment.optString("workDueAt"),
        workDurationMinutes = assignment.optInt("workDurationMinutes"),
        // The job's display title.
        jobDisplayTitle = assignment.optString("jobDisplayTitle"),
    )

}
