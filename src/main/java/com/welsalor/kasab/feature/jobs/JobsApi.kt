/*
 * Wraps the membership job, assignment, media, review and point calls used by the app. Each call
 * builds a JSON body and sends it through authed, which runs ConnectClient.call inside
 * SessionManager.withAuth. The JSON reply is mapped onto plain item classes with lenient opt
 * reads, so a missing field becomes an empty string, zero or false. Reads of the current user's
 * open jobs catalogue, assignments, point totals and ledger check CacheStore first, keyed by the
 * trimmed id from the userId lambda, and most of them fall back to cached rows when the server
 * call throws IOException. Taking a job, submitting a report and each review or job lifecycle call
 * end by dropping the user's cached job and assignment lists, and a media upload must run
 * RequestUpload, then the byte PUT, then ConfirmUpload, in that order.
 */
package com.welsalor.kasab.feature.jobs

import android.content.Context
import android.net.Uri
import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.CacheTtl
import com.welsalor.kasab.core.cache.PointLedgerCacheEntity
import com.welsalor.kasab.core.cache.PointTotalsEntity
import com.welsalor.kasab.core.cache.SyncGate
import com.welsalor.kasab.core.cache.saveVersionAfterLoad
import com.welsalor.kasab.core.cache.versionServesCache
import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.core.network.MediaUploader
import com.welsalor.kasab.core.network.SessionManager
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Job and assignment calls that go through the session's auth wrapper, with the current user's
 * cached lists keyed by that user's id.
 *
 * Job and point calls over Connect-RPC JSON, backed by the local cache.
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
    private suspend fun currentUserId(): String = userId().trim()

    /**
     * Drop the current user's cached job and assignment lists and dashboard entry.
     * Does nothing when no user id is available.
     */
    private suspend fun dropMyLists() {
        // currentUserId trims the id, so an id made only of whitespace also counts as empty and
        // nothing is deleted.
        val uid = currentUserId()
        if (uid.isEmpty()) return
        // These deletes run one after another, so if a later one fails, the earlier ones
        // stay removed.
        cache.jobs.deleteForUser(uid)
        // This is the same jobs_available:<uid> key that listJobs checks with masterFresh and sets
        // with markMaster, so the freshness marker is cleared together with the cached rows.
        cache.invalidateMaster("jobs_available:$uid")
        cache.assignments.deleteForUser(uid)
        // The dashboard entry is keyed by the bare user id, not by a prefixed key.
        cache.dashboard.delete(uid)
    }

    /** An authenticated call made through [SessionManager.withAuth]. */
    private suspend fun authed(
        procedure: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject = sessions.withAuth { client.call(procedure, body, headers) }

    /**
     * Entries that read as blank are dropped, so the result can be shorter than the array. For
     * example, ["a", "", "b"] gives [a, b], and a null array gives an empty list.
     */
    private fun strings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }
    }

    /**
     * A long read defensively: a numeric string is parsed first, and a bare JSON number is
     * accepted as a fallback, so either shape decodes.
     */
    private fun optLong(res: JSONObject, key: String): Long =
        res.optString(key).toLongOrNull() ?: res.optLong(key)

    /**
     * Every field is read with an opt call, so an absent key decodes as "", 0 or false and a
     * partial job object still produces a JobItem instead of throwing. listJobs and getJob both
     * parse through this.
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
     * Same lenient mapping as parseJob, used for each row of ListMyAssignments. Absent keys become
     * "" or 0.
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
        // A blank id becomes null, which turns off both the cache read and the cache write further
        // down.
        val user = currentUserId().ifEmpty { null }
        // only the default, unfiltered open-catalogue page is cacheable; anything narrower is live.
        val cacheable = onlyTakeableByMe && pageToken.isEmpty() &&
            statuses == listOf("available") && query.isBlank() && clientId.isEmpty() &&
            categoryId.isEmpty() && dateFrom.isEmpty() && dateTo.isEmpty() &&
            pageSize >= 50
        // The key is built even when there is no user, but it is only passed to masterFresh or
        // markMaster when user is non-empty.
        val okey = "jobs_available:${user ?: ""}"
        // The cache is read only when the page is cacheable, a user is known, and the
        // jobs_available marker is still within CacheTtl.JOBS_MS. Otherwise cachedAll is null and
        // the call goes to the server.
        val cachedAll = if (cacheable && !user.isNullOrEmpty() && cache.masterFresh(okey, CacheTtl.JOBS_MS)) cache.jobs.all(user) else null
        // The cached rows can include jobs the user already holds, because getJob also inserts
        // rows. Only rows still available and without an assignment of the user's are served.
        val cachedFresh = cachedAll?.filter { it.status == "available" && it.myAssignmentId.isEmpty() }
        // An empty filtered result counts as a miss, not as an empty page, so an empty cached
        // catalogue always leads to a server call. A cached page has no next token and its total
        // is the row count: 12 rows give total 12.
        if (!cachedFresh.isNullOrEmpty()) return Page(cachedFresh.map { it.toItem() }, "", cachedFresh.size.toLong())
        // pageSize is always sent, while each filter is added only when it differs from its
        // default.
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
        // Only IOException falls back to the cache; any other exception type propagates unchanged.
        val res = try {
            authed("/membership.v1.JobService/ListJobs", body)
        } catch (e: IOException) {
            // This offline fallback skips the freshness check, so an expired cached catalogue can
            // still answer. It applies the same available, not-yet-taken filter as the fresh path.
            val stale = (if (cacheable && !user.isNullOrEmpty()) cache.jobs.all(user) else null)?.filter { it.status == "available" && it.myAssignmentId.isEmpty() }
            if (!stale.isNullOrEmpty()) return Page(stale.map { it.toItem() }, "", stale.size.toLong())
            // With no usable cached rows, the original IOException is rethrown.
            throw e
        }
        val arr = res.optJSONArray("jobs")
        // A reply without a jobs array gives an empty list. On a cacheable request, that empty
        // list is also written to the cache below.
        val jobs = if (arr == null) emptyList() else (0 until arr.length()).map { parseJob(arr.getJSONObject(it)) }
        if (cacheable && !user.isNullOrEmpty()) {
            val now = CacheTtl.stamp()
            // The user's cached catalogue is replaced wholesale by this page, with all rows
            // sharing one timestamp. The rows are then pruned, and only after that is the
            // jobs_available marker refreshed.
            cache.jobs.replace(user, jobs.map { it.toCache(user, now) })
            cache.jobs.prune(user)
            cache.markMaster(okey, user)
        }
        return Page(
            jobs,
            nextToken = res.optString("nextPageToken"),
            total = optLong(res, "totalCount"),
        )
    }

    /**
     * Fetches one job live and stores it in the user's job cache. When offline, it falls back to
     * the cached row for that id, which may have been written by listJobs or by an earlier getJob.
     */
    suspend fun getJob(id: String): JobItem {
        val uid = currentUserId()
        val resp = try {
            authed(
                "/membership.v1.JobService/GetJob",
                JSONObject().put("id", id),
            )
        } catch (e: IOException) {
            // Offline: serve the single job from the cache when
            // the live GetJob could not be reached.
            if (uid.isEmpty()) throw e
            // If no cached row exists, the original IOException is rethrown rather than returning
            // an empty job.
            cache.jobs.find(uid, id)?.let { return it.toItem() } ?: throw e
        }
        // A reply without a job object parses into a JobItem with an empty id. That item is
        // returned but not cached.
        val job = parseJob(resp.optJSONObject("job") ?: JSONObject())
        if (uid.isNotEmpty() && job.id.isNotEmpty()) {
            // insert is used, not replace, so the other cached rows for the user are kept.
            cache.jobs.insert(listOf(job.toCache(uid, CacheTtl.stamp())))
            cache.jobs.prune(uid)
        }
        return job
    }

    /**
     * The caller supplies the idempotency key, which is sent as an Idempotency-Key header. Lists
     * are dropped only after the call returns, so a take that throws leaves the cache as it was.
     */
    suspend fun takeJob(jobId: String, idempotencyKey: String): String {
        val resp = authed(
            "/membership.v1.AssignmentService/TakeJob",
            JSONObject().put("jobId", jobId),
            mapOf("Idempotency-Key" to idempotencyKey),
        )
        // Taking a job changes the user's lists, so the cached copies are dropped
        dropMyLists()
        // A reply without assignmentId returns an empty string.
        return resp.optString("assignmentId")
    }

    // ── Assignments ───────────────────────────────────────────────────────

    /** List tasks assigned to the current user.
     *  Optional [status] filters to one status enum. Defaults to all assignments. */
    suspend fun listMyAssignments(
        status: String = "",
        statuses: List<String> = emptyList(),
        pageToken: String = "",
        pageSize: Int = 50,
        force: Boolean = false,
    ): Page<AssignmentItem> {
        val uid = currentUserId()
        val firstPage = pageToken.isEmpty()
        // Only a first page of at least 25 rows, filtered by an explicit statuses list, maps onto
        // cached rows. The single status parameter never enables caching. For example, statuses
        // [a, b] with no token and pageSize 50 uses the cache, but the same request with a
        // pageToken is always live.
        val wholeUserScope = firstPage && pageSize >= 25 && statuses.isNotEmpty()
        // The comparison is between sets, so the order and any duplicates in statuses make no
        // difference.
        val isDone = statuses.isNotEmpty() && statuses.toSet() == StatusLabels.DONE_ASSIGNMENTS
        // Sorting makes both keys independent of status order: [b, a] and [a, b] both give
        // assign:<uid>:a,b. cScope includes the user id; vKey does not, but it is always passed
        // together with uid to the version helpers.
        val cScope = "assign:" + uid + ":" + statuses.sorted().joinToString(",")
        val vKey = "assignments_cache:" + statuses.sorted().joinToString(",")
        // Cached done-only lists stay fresh for 15 minutes, all others for one minute.
        val stale = if (isDone) CacheTtl.JOB_DONE_MS else CacheTtl.ASSIGNMENTS_MS
        // force skips this cache read, but the cache is still refreshed after the server call.
        if (!force && wholeUserScope && uid.isNotEmpty()) {
            // Cached assignment rows are stored per user across statuses, so only the requested
            // statuses are kept here.
            val local = cache.assignments.all(uid).filter { statuses.contains(it.status) }
            if (local.isNotEmpty() &&
                cache.versionServesCache(uid, "assignments", force, true, cache.masterFresh(cScope, stale), vKey) {
                    syncGate.stamp("assignments")
                }
            ) {
                return Page(local.map { it.toItem() }, nextToken = "", total = local.size.toLong())
            }
        }
        // status and statuses are added independently, so one request can carry both.
        val b = JSONObject()
        if (status.isNotEmpty()) b.put("status", status)
        if (statuses.isNotEmpty()) b.put("statuses", JSONArray(statuses))
        // The paging fields are nested under page in this request, while ListJobs sends pageSize
        // and pageToken at the top level.
        val page = JSONObject().put("pageSize", pageSize)
        if (pageToken.isNotEmpty()) page.put("pageToken", pageToken)
        b.put("page", page)
        val res = try {
            authed("/membership.v1.AssignmentService/ListMyAssignments", b)
        } catch (e: IOException) {
            // Offline: fall back to the cached rows of the requested statuses.
            if (wholeUserScope && uid.isNotEmpty()) {
                val cached = cache.assignments.all(uid).filter { statuses.contains(it.status) }
                if (cached.isNotEmpty()) return Page(cached.map { it.toItem() }, nextToken = "", total = cached.size.toLong())
            }
            throw e
        }
        val arr = res.optJSONArray("assignments")
        // A reply without an assignments array gives an empty list.
        val items = arr?.let { a -> (0 until a.length()).map { parseAssignment(a.getJSONObject(it)) } }.orEmpty()
        if (wholeUserScope && uid.isNotEmpty()) {
            val stamp = CacheTtl.stamp()
            // replaceStatuses receives the requested statuses, so the replace is limited to them.
            // After it, the scope marker and the stored version are saved.
            cache.assignments.replaceStatuses(uid, statuses, items.map { it.toCache(uid, stamp) })
            cache.markMaster(cScope, uid)
            cache.saveVersionAfterLoad(uid, "assignments", vKey) {
                syncGate.stamp("assignments")
            }
        }
        val p = res.optJSONObject("page")
        // nextPageToken is read from the nested page object, while totalCount is read at the top
        // level of the reply.
        return Page(items, p?.optString("nextPageToken").orEmpty(), optLong(res, "totalCount"))
    }

    /**
     * Not cached, so each call goes to the server. A reply without submissions gives an empty
     * list, and each submission's media ids pass through strings(), which drops blank ones.
     */
    suspend fun listSubmissions(assignmentId: String): List<SubmissionItem> {
        val r = authed("/membership.v1.AssignmentService/ListSubmissions", JSONObject().put("assignmentId", assignmentId))
        val arr = r.optJSONArray("submissions") ?: return emptyList()
        return List(arr.length()) { i ->
            arr.getJSONObject(i).let {
                SubmissionItem(
                    id = it.optString("id"),
                    versionNo = it.optInt("versionNo"),
                    reviewStatus = it.optString("reviewStatus"),
                    resultNote = it.optString("resultNote"),
                    resultUrl = it.optString("resultUrl"),
                    mediaIds = strings(it.optJSONArray("mediaIds")),
                    submittedAt = it.optString("submittedAt"),
                )
            }
        }
    }

    /**
     * Live only. The token is checked with isNotBlank, so a whitespace-only token is not sent.
     * Missing rows give an empty item list, and missing doneCount or pendingCount read as 0.
     */
    suspend fun listJobAssignments(
        jobId: String,
        statuses: List<String>,
        pageToken: String = "",
        pageSize: Int = 25,
    ): AssignmentReportPage {
        val body = JSONObject()
            .put("jobId", jobId)
            .put("pageSize", pageSize)
        if (statuses.isNotEmpty()) body.put("statuses", JSONArray(statuses))
        if (pageToken.isNotBlank()) body.put("pageToken", pageToken)
        val res = authed("/membership.v1.AssignmentService/ListJobAssignments", body)
        val arr = res.optJSONArray("rows") ?: JSONArray()
        val items = List(arr.length()) { i ->
            arr.getJSONObject(i).let {
                JobAssignmentItem(
                    id = it.optString("id"),
                    memberId = it.optString("memberId"),
                    status = it.optString("status"),
                    memberName = it.optString("memberName"),
                    memberEmail = it.optString("memberEmail"),
                    startedAt = it.optString("startedAt"),
                    workDueAt = it.optString("workDueAt"),
                    dueAt = it.optString("dueAt"),
                    lastSubmittedAt = it.optString("lastSubmittedAt"),
                    reviewStatus = it.optString("reviewStatus"),
                    revisionCount = it.optInt("revisionCount"),
                    pointsSnapshot = it.optInt("pointsSnapshot"),
                    finishedAt = it.optString("finishedAt"),
                    workDurationMinutes = it.optInt("workDurationMinutes"),
                )
            }
        }
        return AssignmentReportPage(
            items = items,
            nextToken = res.optString("nextPageToken"),
            doneCount = res.optInt("doneCount"),
            pendingCount = res.optInt("pendingCount"),
        )
    }

    /**
     * The note is always sent, even when empty, while url and mediaIds are sent only when present.
     * The returned versionNo is 0 if the reply lacks it.
     */
    suspend fun submitReport(assignmentId: String, note: String, url: String, mediaIds: List<String>, idempotencyKey: String): Int {
        val body = JSONObject()
            .put("assignmentId", assignmentId)
            .put("resultNote", note)
            .apply { if (url.isNotBlank()) put("resultUrl", url) }
            .apply { if (mediaIds.isNotEmpty()) put("mediaIds", JSONArray(mediaIds)) }
        val r = authed("/membership.v1.AssignmentService/SubmitReport", body, mapOf("Idempotency-Key" to idempotencyKey))
        // The cached lists are dropped only after the report call succeeds.
        dropMyLists()
        return r.optInt("versionNo")
    }

    /**
     * Announces the size and SHA-256 hex of the bytes before any upload. Returns the pair
     * (mediaId, uploadUrl), where either value is empty if the reply lacks it.
     */
    suspend fun requestUpload(kind: String, contentType: String, sizeBytes: Long, sha256Hex: String): Pair<String, String> {
        val r = authed(
            "/membership.v1.MediaService/RequestUpload",
            JSONObject()
                .put("kind", kind)
                .put("contentType", contentType)
                .put("sizeBytes", sizeBytes)
                .put("sha256Hex", sha256Hex),
        )
        return r.optString("mediaId") to r.optString("uploadUrl")
    }

    /**
     * The three public upload helpers differ only in the kind string they pass on to
     * RequestUpload.
     */
    suspend fun uploadEvidence(context: Context, uri: Uri): String =
        upload(context, uri, "submission_evidence")

    suspend fun uploadJobAttachment(context: Context, uri: Uri): String =
        upload(context, uri, "job_attachment")

    suspend fun uploadArticleAttachment(context: Context, uri: Uri): String =
        upload(context, uri, "article_attachment")

    // ---- mediaId + ConfirmUpload ----
    // Upload foto untuk mendapatkan mediaId:
    //   1) MediaService.RequestUpload(kind, contentType, sizeBytes, sha256Hex) -> {mediaId, uploadUrl}
    //   2) PUT bytes ke uploadUrl lewat client.putBytes.
    //   3) MediaService.ConfirmUpload(mediaId, 0, 0).
    private suspend fun upload(context: Context, uri: Uri, kind: String): String {
        // CancellationException and KasabError pass through unchanged, so coroutine cancellation
        // still propagates and existing error messages are kept. Any other exception from reading
        // the MIME type or the bytes becomes a read_failed KasabError.
        val (mime, bytes) = try {
            MediaUploader.mime(context, uri) to MediaUploader.read(context, uri)
        } catch (e: CancellationException) {
            throw e
        } catch (e: KasabError) {
            throw e
        } catch (e: Exception) {
            throw KasabError("read_failed", "Tidak bisa membaca foto yang dipilih. Pilih ulang fotonya.")
        }
        // validate returns a message when the input is rejected and null when it is accepted. A
        // returned message becomes the text of the invalid_image error.
        val invalid = MediaUploader.validate(mime, bytes)
        if (invalid != null) throw KasabError("invalid_image", invalid)
        // The size and hash come from the same in-memory bytes that are sent by the PUT, so the
        // announced values describe exactly what is uploaded.
        val (mediaId, uploadUrl) = requestUpload(kind, mime, bytes.size.toLong(), MediaUploader.sha256Hex(bytes))
        try {
            // The PUT goes straight through client.putBytes to the returned URL, not through
            // authed.
            client.putBytes(uploadUrl, bytes, mime)
        } catch (e: CancellationException) {
            throw e
        } catch (e: KasabError) {
            throw e
        } catch (e: Exception) {
            // Cancellation and KasabError are rethrown as-is, as in the read step. Other failures
            // become upload_failed.
            throw KasabError("upload_failed", "Gagal mengunggah foto. Periksa koneksi lalu coba lagi.")
        }
        // ConfirmUpload runs only after the PUT succeeds. If it throws, the error propagates and
        // the mediaId is not returned.
        confirmUpload(mediaId)
        return mediaId
    }

    suspend fun confirmUpload(mediaId: String) {
        // Width and height are always sent as 0.
        val body = JSONObject().put("mediaId", mediaId).put("width", 0).put("height", 0)
        authed("/membership.v1.MediaService/ConfirmUpload", body)
    }

    // Hapus foto yang sudah di-upload.
    suspend fun deleteMedia(mediaId: String) {
        val body = JSONObject().put("mediaId", mediaId)
        authed("/membership.v1.MediaService/DeleteMedia", body)
    }

    /**
     * An empty id list returns at once, without a network call.
     */
    suspend fun getMediaUrls(mediaIds: List<String>): List<MediaUrl> {
        if (mediaIds.isEmpty()) return emptyList()
        val body = JSONObject().put("mediaIds", JSONArray(mediaIds))
        val res = authed("/membership.v1.MediaService/GetMediaUrls", body)
        val arr = res.optJSONArray("urls") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // The results follow the order of the reply's urls array, and a missing field reads as
            // "".
            MediaUrl(o.optString("mediaId"), o.optString("fullUrl"), o.optString("thumbUrl"))
        }
    }

    // ---- Review kerja ----
    suspend fun listReviewQueue(pageToken: String = "", pageSize: Int = 25): Triple<List<ReviewItem>, String, Long> {
        val body = JSONObject().put("pageSize", pageSize)
        if (pageToken.isNotEmpty()) body.put("pageToken", pageToken)
        // Not cached. The Triple holds the items, the next token and the total, in that order.
        val res = authed("/membership.v1.ReviewService/ListReviewQueue", body)
        // If the reply has no entries array, the total is 0 even when totalCount is present.
        val arr = res.optJSONArray("entries") ?: return Triple(emptyList(), "", 0L)
        val items = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ReviewItem(
                assignmentId = o.optString("assignmentId"),
                jobId = o.optString("jobId"),
                jobTitle = o.optString("jobTitle"),
                memberName = o.optString("memberName"),
                memberEmail = o.optString("memberEmail"),
                submittedAt = o.optString("submittedAt"),
                pointsValue = o.optInt("pointsValue"),
                revisionCount = o.optInt("revisionCount")
            )
        }
        // The same string-or-number handling as optLong, so an int64 total sent as a JSON string
        // still decodes.
        val total = res.optString("totalCount").toLongOrNull() ?: res.optLong("totalCount")
        return Triple(items, res.optString("nextPageToken"), total)
    }

    suspend fun approveReport(assignmentId: String, note: String) {
        val body = JSONObject().put("assignmentId", assignmentId)
        // The note is sent only when non-blank, whereas requestRevision and rejectReport always
        // send it.
        if (note.isNotBlank()) body.put("note", note)
        authed("/membership.v1.ReviewService/ApproveReport", body)
        dropMyLists()
    }

    // Review and job lifecycle calls. Each posts its request through authed() and then drops
    // the cached "my" lists so they are reloaded.
    suspend fun requestRevision(assignmentId: String, note: String, hours: Int) {
        // The hours value is sent as given, with no range check here.
        authed("/membership.v1.ReviewService/RequestRevision",
            JSONObject().put("assignmentId", assignmentId).put("note", note).put("hours", hours))
        dropMyLists()
    }
    suspend fun rejectReport(assignmentId: String, note: String) {
        authed("/membership.v1.ReviewService/RejectReport",
            JSONObject().put("assignmentId", assignmentId).put("note", note))
        dropMyLists()
    }
    suspend fun publishJob(id: String) {
        // Each lifecycle call drops the cached lists only after its RPC returns without throwing.
        authed("/membership.v1.JobService/PublishJob", JSONObject().put("id", id)); dropMyLists()
    }
    suspend fun submitForApproval(id: String) {
        authed("/membership.v1.JobService/SubmitForApproval", JSONObject().put("id", id)); dropMyLists()
    }
    suspend fun approveJob(id: String, quota: Int, pointsValue: Int) {
        // quota and pointsValue are sent alongside the id in the same ApproveJob request.
        authed("/membership.v1.JobService/ApproveJob",
            JSONObject().put("id", id).put("quota", quota).put("pointsValue", pointsValue)); dropMyLists()
    }
    suspend fun requestJobRevision(id: String, note: String) {
        authed("/membership.v1.JobService/RequestJobRevision", JSONObject().put("id", id).put("note", note)); dropMyLists()
    }
    suspend fun rejectJob(id: String, reason: String) {
        authed("/membership.v1.JobService/RejectJob", JSONObject().put("id", id).put("reason", reason)); dropMyLists()
    }

    suspend fun cancelJob(id: String, reason: String?) {
        authed(
            "/membership.v1.JobService/CancelJob",
            JSONObject()
                .put("id", id)
                .put("reason", reason),
        )
        dropMyLists()
    }

    /**
     * Returns the user's own point total, served from the totals row while it is fresh and
     * versionServesCache allows it. Otherwise the total is fetched live and written back to that
     * row.
     */
    suspend fun getMyPoints(force: Boolean = false): Long {
        val uid = currentUserId()
        val key = "points:my:$uid"
        // Serve the cached total while it is fresh and the server's ledger version still matches.
        if (!force && uid.isNotEmpty()) {
            // Serving from the cache needs a stored totals row. Without one, the server is asked
            // even if the marker is fresh.
            val entity = cache.points.totals(uid)
            if (entity != null) {
                // On this path force is always false, and the cacheable argument is fixed at true.
                val served = cache.versionServesCache(
                    uid,
                    "point_ledger",
                    force,
                    true,
                    cache.masterFresh(key, CacheTtl.POINTS_MS),
                ) { syncGate.stamp("point_ledger") }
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
            // The offline fallback ignores freshness and version and returns whatever myPoints is
            // stored.
            val entity = cache.points.totals(uid) ?: throw e
            return entity.myPoints
        }
        // The total may arrive as a string (int64 in JSON) or as a number.
        val total = res.optString("total").toLongOrNull() ?: res.optLong("total")
        if (uid.isNotEmpty()) {
            val now = CacheTtl.stamp()
            // The previous row is read only to keep its totalPoints, so this call updates just
            // myPoints. With no previous row, totalPoints is written as 0.
            val prev = cache.points.totals(uid)
            cache.points.putTotals(
                PointTotalsEntity(
                    uid,
                    total,
                    prev?.totalPoints ?: 0L,
                    now,
                ),
            )
            // The marker and the version are saved only after the totals row is written.
            cache.markMaster(key, uid)
            cache.saveVersionAfterLoad(uid, "point_ledger") { syncGate.stamp("point_ledger") }
        }
        return total
    }

    /**
     * Uses its own marker, points:total:<uid>, separate from getMyPoints' points:my:<uid>,
     * although both write the same totals row. Each half of that row therefore has its own
     * freshness, and this method performs no version check.
     */
    suspend fun pointSummary(): Long {
        // Serve the cached total while the per-user key is still fresh
        val uid = currentUserId()
        val key = "points:total:$uid"
        // 60 s grace for the cached total
        if (uid.isNotEmpty() && cache.masterFresh(key, CacheTtl.POINTS_MS)) {
            // A cached totalPoints of 0 counts as a miss, because a row first written by
            // getMyPoints stores 0 there. A real total of 0 therefore always leads to a server
            // call.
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
            // When offline, the stored totalPoints is returned even if it is 0 or stale.
            val prev = cache.points.totals(uid) ?: throw e
            return prev.totalPoints
        }
        val totalPoints = res.optString("totalPoints").toLongOrNull() ?: res.optLong("totalPoints")
        if (uid.isNotEmpty()) {
            // Persist the total to the points cache, keeping the stored personal points
            val stamp = CacheTtl.stamp()
            // Mirrors getMyPoints: the stored myPoints is kept and only totalPoints is
            // overwritten, or 0 is used when no row exists.
            val prev = cache.points.totals(uid)
            cache.points.putTotals(
                PointTotalsEntity(uid, prev?.myPoints ?: 0L, totalPoints, stamp)
            )
            cache.markMaster(key, uid)
        }
        return totalPoints
    }

    /**
     * ListPointLedger — point ledger rows + total.
     */
    suspend fun listPointLedger(
        pageToken: String = "", pageSize: Int = 50, query: String = "", sort: String = "", force: Boolean = false,
    ): Triple<List<LedgerRow>, String, Long> {
        val uid = currentUserId()
        // Only the unfiltered first page for a known user is cacheable. Unlike listJobs and
        // listMyAssignments, pageSize plays no part in this check.
        val cacheable = pageToken.isEmpty() && query.isBlank() && sort.isBlank() && uid.isNotEmpty()
        val listKey = "ledger:$uid"
        if (!force && cacheable) {
            val c = cache.points.ledger(uid)
            // An empty cached ledger counts as a miss. The cacheable flag passed here is always
            // true on this path.
            if (c.isNotEmpty() && cache.versionServesCache(uid, "point_ledger", force, cacheable, cache.masterFresh(listKey, CacheTtl.LEDGER_MS)) {
                    syncGate.stamp("point_ledger")
                }) {
                return Triple(c.map { it.toLedgerRow() }, "", c.size.toLong())
            }
        }
        val params = JSONObject().put("pageSize", pageSize)
        if (pageToken.isNotEmpty()) params.put("pageToken", pageToken)
        if (query.isNotBlank()) params.put("query", query)
        if (sort.isNotBlank()) params.put("sort", sort)
        val res = authed("/membership.v1.PointService/ListPointLedger", params)
        // A reply without rows returns an empty result and leaves the cached ledger untouched,
        // even on a cacheable request.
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
        // Same string-or-number decoding as optLong.
        val total = res.optString("totalCount").toLongOrNull() ?: res.optLong("totalCount")
        if (cacheable) {
            val stamp = CacheTtl.stamp()
            // The cached ledger is replaced wholesale by this first page, with all rows sharing
            // one stamp. Each entryId is converted to a Long through stableEntryId: "42" stays 42,
            // a non-numeric id becomes its String hash code, and "" becomes 0.
            cache.points.replaceLedger(uid, rows.map {
                PointLedgerCacheEntity(
                    stableEntryId(it.entryId), uid, it.memberName, it.memberEmail,
                    it.jobTitle, it.type, it.points, it.createdAt, stamp,
                )
            })
            // The marker and the ledger version are saved only after the rows are replaced.
            cache.markMaster(listKey, uid)
            cache.saveVersionAfterLoad(uid, "point_ledger") { syncGate.stamp("point_ledger") }
        }
        return Triple(rows, res.optString("nextPageToken"), total)
    }

    /** Cached point ledger of the cached user, with its sync time; empty when no user id is cached. */
    suspend fun cachedLedger(): Pair<List<LedgerRow>, Long> {
        // Reads only the local cache and never calls the server.
        val uid = currentUserId()
        if (uid.isEmpty()) return emptyList<LedgerRow>() to 0L
        val rows = cache.points.ledger(uid)
        // The sync time is 0 when none is stored.
        val ts = cache.points.ledgerSyncedAt(uid) ?: 0L
        return rows.map { it.toLedgerRow() } to ts
    }

    // Numeric ids are used as they are; other non-empty ids fall back to their hash.
    private fun stableEntryId(raw: String): Long =
        raw.toLongOrNull() ?: if (raw.isEmpty()) 0L else raw.hashCode().toLong()

    /**
     * The cached kind field fills type, and entryId comes back as the decimal text of the stored
     * Long. A non-numeric server id therefore returns as its hash, not as the original string.
     */
    private fun PointLedgerCacheEntity.toLedgerRow() =
        LedgerRow(
            entryId = entryId.toString(),
            memberName = memberName,
            memberEmail = memberEmail,
            jobTitle = jobTitle,
            type = kind,
            points = points,
            createdAt = createdAt,
        )
}
