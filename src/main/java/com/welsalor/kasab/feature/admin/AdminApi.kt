/*
 * Wraps the admin verification-queue calls. Every request goes through authed, so each
 * ConnectClient call runs inside SessionManager.withAuth. listPending asks for a single page of
 * pending members and turns each JSON entry into a PendingMember. approve and reject send the
 * member's id, plus a reason for reject, and only afterwards clear the cached dashboard and
 * statistics for whoever the userId supplier names at that moment.
 */
package com.welsalor.kasab.feature.admin

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.SessionManager
import org.json.JSONObject

/**
 * Kasab Connect Admin API untuk antrean verifikasi: ListMembers(status: pending),
 * ApproveMember, RejectMember. Tiap approve/reject juga menghapus cache Dashboard
 * dan Statistics milik pengguna saat ini.
 */
class AdminApi(
    private val client: ConnectClient,
    private val sessions: SessionManager,
    private val cache: CacheStore,
    private val userId: () -> String,
) {
    private suspend fun authed(procedure: String, body: JSONObject): JSONObject =
        sessions.withAuth { client.call(procedure, body) }

    suspend fun listPending(pageSize: Int = 100): List<PendingMember> {
        val body = JSONObject()
            .put("page", JSONObject().put("pageSize", pageSize))
            .put("status", "pending")
        // A response with no "members" array gives an empty list instead of an error.
        val arr = authed("/membership.v1.MemberService/ListMembers", body)
            .optJSONArray("members") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            // optString fills any missing field with an empty string, so one sparse entry never
            // fails the whole list.
            PendingMember(
                userId = m.optString("userId"),
                fullName = m.optString("fullName"),
                email = m.optString("email"),
                submittedAt = m.optString("submittedAt"),
                villageName = m.optString("villageName"),
                occupationName = m.optString("occupationName"),
            )
        }
    }

    suspend fun approve(userId: String) {
        authed("/membership.v1.MemberService/ApproveMember", JSONObject().put("userId", userId))
        // This runs only if the server call returned without throwing, so a failed approval leaves
        // the caches untouched.
        invalidateDashboard()
    }

    suspend fun reject(userId: String, reason: String) {
        authed(
            "/membership.v1.MemberService/RejectMember",
            JSONObject().put("userId", userId).put("reason", reason),
        )
        invalidateDashboard()
    }

    /** Hapus cache Dashboard pengguna + cache Statistics (kegagalan Statistics diabaikan). */
    private suspend fun invalidateDashboard() {
        // This is the class's userId supplier, read fresh on each call, not the member id passed
        // to approve or reject. An empty id skips invalidation entirely.
        val uid = userId()
        if (uid.isEmpty()) return
        // The dashboard entry is deleted first, and an exception here still reaches the caller of
        // approve or reject, even though the server action already succeeded.
        cache.dashboard.delete(uid)
        runCatching { cache.statistics.deleteForUser(uid) }
    }
}
