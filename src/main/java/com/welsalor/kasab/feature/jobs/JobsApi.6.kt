package com.welsalor.kasab.feature.jobs

import android.content.Context
import android.net.Uri
import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.core.network.MediaUploader
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

class JobsApi(private val client: ConnectClient) {
    // ---- mediaId + ConfirmUpload ----
    // Upload foto untuk mendapatkan mediaId:
    //   1) MediaService.RequestUpload(kind, contentType, sizeBytes, sha256Hex) -> {mediaId, uploadUrl}
    //   2) PUT bytes ke uploadUrl lewat client.putBytes.
    //   3) MediaService.ConfirmUpload(mediaId, 0, 0).
    private suspend fun upload(context: Context, uri: Uri, kind: String): String {
        val (mime, bytes) = try {
            MediaUploader.mime(context, uri) to MediaUploader.read(context, uri)
        } catch (e: CancellationException) {
            throw e
        } catch (e: KasabError) {
            throw e
        } catch (e: Exception) {
            throw KasabError("read_failed", "Tidak bisa membaca foto yang dipilih. Pilih ulang fotonya.")
        }
        val invalid = MediaUploader.validate(mime, bytes)
        if (invalid != null) throw KasabError("invalid_image", invalid)
        // Size and SHA-256 are taken from the same bytes that are PUT, so the declared values
        // match the upload.
        val (mediaId, uploadUrl) = requestUpload(kind, mime, bytes.size.toLong(), MediaUploader.sha256Hex(bytes))
        try {
            client.putBytes(uploadUrl, bytes, mime)
        } catch (e: CancellationException) {
            throw e
        } catch (e: KasabError) {
            throw e
        } catch (e: Exception) {
            throw KasabError("upload_failed", "Gagal mengunggah foto. Periksa koneksi lalu coba lagi.")
        }
        // Runs only after the PUT succeeded, so a failed transfer never confirms its mediaId.
        confirmUpload(mediaId)
        return mediaId
    }

    suspend fun confirmUpload(mediaId: String) {
        val body = JSONObject().put("mediaId", mediaId).put("width", 0).put("height", 0)
        authed("/membership.v1.MediaService/ConfirmUpload", body)
    }

    // Hapus foto yang sudah di-upload.
    suspend fun deleteMedia(mediaId: String) {
        val body = JSONObject().put("mediaId", mediaId)
        authed("/membership.v1.MediaService/DeleteMedia", body)
    }

    suspend fun getMediaUrls(mediaIds: List<String>): List<MediaUrl> {
        // An empty list skips the request entirely.
        if (mediaIds.isEmpty()) return emptyList()
        val body = JSONObject().put("mediaIds", JSONArray(mediaIds))
        val res = authed("/membership.v1.MediaService/GetMediaUrls", body)
        val arr = res.optJSONArray("urls") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            MediaUrl(o.optString("mediaId"), o.optString("fullUrl"), o.optString("thumbUrl"))
        }
    }

    // ---- Review kerja ----
    suspend fun listReviewQueue(pageToken: String = "", pageSize: Int = 25): Triple<List<ReviewItem>, String, Long> {
        val body = JSONObject().put("pageSize", pageSize)
        // An empty token is omitted, which requests the first page.
        if (pageToken.isNotEmpty()) body.put("pageToken", pageToken)
        val res = authed("/membership.v1.ReviewService/ListReviewQueue", body)
        // Missing entries returns no token and a total of 0, even if totalCount was sent.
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
        // An int64 count may arrive as a JSON string or a number, so the string is parsed first;
        // if the field is absent this yields 0.
        val total = res.optString("totalCount").toLongOrNull() ?: res.optLong("totalCount")
        return Triple(items, res.optString("nextPageToken"), total)
    }

    suspend fun approveReport(assignmentId: String, note: String) {
        val body = JSONObject().put("assignmentId", assignmentId)
        if (note.isNotBlank()) body.put("note", note)
        authed("/membership.v1.ReviewService/ApproveReport", body)
        // Reached only if the approve call did not throw.
        dropMyLists()
    }

}
