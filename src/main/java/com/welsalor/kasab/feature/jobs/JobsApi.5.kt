package com.welsalor.kasab.feature.jobs

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

class JobsApi {

    suspend fun listSubmissions(assignmentId: String): List<SubmissionItem> {
        val r = authed("/membership.v1.AssignmentService/ListSubmissions", JSONObject().put("assignmentId", assignmentId))
        // A missing "submissions" array yields an empty list.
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

    suspend fun listJobAssignments(
        jobId: String,
        statuses: List<String>,
        pageToken: String = "",
        pageSize: Int = 25,
    ): AssignmentReportPage {
        val body = JSONObject()
            .put("jobId", jobId)
            .put("pageSize", pageSize)
        // An empty status list is left out of the body.
        if (statuses.isNotEmpty()) body.put("statuses", JSONArray(statuses))
        // A blank token is never sent, so passing back an empty nextPageToken asks for the first
        // page.
        if (pageToken.isNotBlank()) body.put("pageToken", pageToken)
        val res = authed("/membership.v1.AssignmentService/ListJobAssignments", body)
        // A response without "rows" yields an empty page, not an error.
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
            nextPageToken = res.optString("nextPageToken"),
            doneCount = res.optInt("doneCount"),
            pendingCount = res.optInt("pendingCount"),
        )
    }

    suspend fun submitReport(assignmentId: String, note: String, url: String, mediaIds: List<String>, idempotencyKey: String): Int {
        val body = JSONObject()
            .put("assignmentId", assignmentId)
            .put("resultNote", note)
            .apply { if (url.isNotBlank()) put("resultUrl", url) }
            .apply { if (mediaIds.isNotEmpty()) put("mediaIds", JSONArray(mediaIds)) }
        // The Idempotency-Key header lets a retried submit reuse the same key, so the caller
        // should keep one key per report attempt rather than make a new one per try.
        val r = authed("/membership.v1.AssignmentService/SubmitReport", body, mapOf("Idempotency-Key" to idempotencyKey))
        // This runs only after the authed call returns, so an exception from authed leaves it
        // unrun.
        dropMyLists()
        return r.optInt("versionNo")
    }

    suspend fun requestUpload(kind: String, contentType: String, sizeBytes: Long, sha256Hex: String): Pair<String, String> {
        val r = authed(
            "/membership.v1.MediaService/RequestUpload",
            JSONObject()
                .put("kind", kind)
                .put("contentType", contentType)
                .put("sizeBytes", sizeBytes)
                .put("sha256Hex", sha256Hex),
        )
        // The first value is the media id and the second the upload URL; either is "" when absent.
        return r.optString("mediaId") to r.optString("uploadUrl")
    }

    suspend fun uploadEvidence(context: Context, uri: Uri): String =
        upload(context, uri, "submission_evidence")

    suspend fun uploadJobAttachment(context: Context, uri: Uri): String =
        upload(context, uri, "job_attachment")

    suspend fun uploadArticleAttachment(context: Context, uri: Uri): String =
        upload(context, uri, "article_attachment")

}
