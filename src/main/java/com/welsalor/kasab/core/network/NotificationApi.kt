package com.welsalor.kasab.core.network

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.CacheTtl
import com.welsalor.kasab.core.cache.NotificationCacheEntity
import com.welsalor.kasab.core.cache.NotificationStateEntity
import com.welsalor.kasab.core.cache.SyncGate
import com.welsalor.kasab.core.cache.SyncResource
import com.welsalor.kasab.core.cache.saveVersionAfterLoad
import com.welsalor.kasab.core.cache.versionServesCache
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-app inbox and push-device registration over NotificationService. The first page of the inbox
 * and the unread count are cached per user, served while fresh and the "notifications" sync
 * version allows it, and served however old when the server cannot be reached.
 */
class NotificationApi(
    private val client: ConnectClient,
    private val sessions: SessionManager,
    private val cache: CacheStore,
    private val syncGate: SyncGate,
    /** Supplies the current user's id, the owner of the per-user cache rows. */
    private val userId: () -> String,
) {
    private suspend fun authed(procedure: String, body: JSONObject): JSONObject =
        sessions.withAuth { client.call(procedure, body) }

    /** One page of the inbox and the next page token ("" on the last page). */
    suspend fun listNotifications(pageToken: String = ""): Pair<List<NotificationItem>, String> {
        // Only the first page is cached, so a later page never replaces the cached rows.
        val uid = if (pageToken.isEmpty()) userId().trim() else ""
        if (uid.isNotEmpty()) {
            val cached = cache.notifications.all(uid)
            val fresh = CacheTtl.isFresh(cache.notifications.syncedAt(uid) ?: 0L, CacheTtl.NOTIFICATIONS_MS)
            if (cached.isNotEmpty() &&
                cache.versionServesCache(uid, SyncResource.NOTIFICATIONS, hasCache = true, ttlFresh = fresh) {
                    syncGate.stamp(SyncResource.NOTIFICATIONS)
                }
            ) {
                // The cached rows are the whole stored set, so no next-page token is returned.
                return cached.map { it.toItem() } to ""
            }
        }
        val page = JSONObject().put("pageSize", PAGE_SIZE)
        if (pageToken.isNotEmpty()) page.put("pageToken", pageToken)
        val res = try {
            authed("/membership.v1.NotificationService/ListNotifications", JSONObject().put("page", page))
        } catch (e: IOException) {
            // Offline: the cached first page, however old; later pages have no fallback.
            val stale = if (uid.isEmpty()) emptyList() else cache.notifications.all(uid)
            if (stale.isEmpty()) throw e
            return stale.map { it.toItem() } to ""
        }
        val arr = res.optJSONArray("notifications") ?: JSONArray()
        val rows = (0 until arr.length()).map { arr.getJSONObject(it) }
        if (uid.isNotEmpty()) {
            val stamp = CacheTtl.stamp()
            // replace keeps at most CacheTtl.MAX_NOTIFICATIONS rows per user.
            cache.notifications.replace(uid, rows.map {
                NotificationCacheEntity(
                    idOf(it).toString(), uid, it.optString("type"), it.optString("title"), it.optString("body"),
                    it.optString("open"), it.optString("createdAt"), it.optBoolean("read"), stamp,
                )
            })
            cache.saveVersionAfterLoad(uid, SyncResource.NOTIFICATIONS) { syncGate.stamp(SyncResource.NOTIFICATIONS) }
        }
        val items = rows.map { NotificationItem(idOf(it), it.optString("type"), it.optString("title"), it.optBoolean("read")) }
        return items to res.optJSONObject("page")?.optString("nextPageToken").orEmpty()
    }

    suspend fun getUnreadCount(): Int {
        val uid = userId().trim()
        if (uid.isNotEmpty()) {
            val state = cache.notificationState.get(uid)
            // The count keeps its own stored version, apart from the list's.
            if (state != null &&
                cache.versionServesCache(
                    uid, SyncResource.NOTIFICATIONS, hasCache = true,
                    ttlFresh = CacheTtl.isFresh(state.syncedAt, CacheTtl.UNREAD_MS), cacheKey = UNREAD_KEY,
                ) { syncGate.stamp(SyncResource.NOTIFICATIONS) }
            ) return state.unreadCount
        }
        val res = try {
            authed("/membership.v1.NotificationService/GetUnreadCount", JSONObject())
        } catch (e: IOException) {
            if (uid.isEmpty()) throw e
            return cache.notificationState.get(uid)?.unreadCount ?: throw e
        }
        val count = res.optInt("count")
        if (uid.isNotEmpty()) {
            cache.notificationState.put(NotificationStateEntity(uid, count, CacheTtl.stamp()))
            cache.saveVersionAfterLoad(uid, SyncResource.NOTIFICATIONS, UNREAD_KEY) { syncGate.stamp(SyncResource.NOTIFICATIONS) }
        }
        return count
    }

    /** Marks [ids] read, or every notification when [all] is true. */
    suspend fun markRead(ids: List<Long> = emptyList(), all: Boolean = false) {
        val body = if (all) JSONObject().put("all", true) else JSONObject().put("ids", JSONArray(ids))
        authed("/membership.v1.NotificationService/MarkRead", body)
        // Reached only when the call succeeded: the cached rows follow, and the count is fetched
        // again on the next read.
        val uid = userId().trim()
        if (uid.isEmpty()) return
        if (all) cache.notifications.markAllRead(uid) else ids.forEach { cache.notifications.markRead(uid, it.toString()) }
        cache.notificationState.delete(uid)
    }

    suspend fun registerDevice(token: String, deviceId: String, appVersion: String) {
        authed(
            "/membership.v1.NotificationService/RegisterDevice",
            JSONObject().put("token", token).put("deviceId", deviceId).put("appVersion", appVersion),
        )
    }

    /**
     * Sent without [SessionManager.withAuth], like AuthApi.logout: it runs at logout and after the
     * session expired, where a refresh attempt would report the session lost once more.
     */
    suspend fun unregisterDevice(token: String) {
        client.call("/membership.v1.NotificationService/UnregisterDevice", JSONObject().put("token", token))
    }

    /** int64 ids may arrive as a JSON string or a number. */
    private fun idOf(o: JSONObject): Long = o.optString("id").toLongOrNull() ?: o.optLong("id")

    private fun NotificationCacheEntity.toItem() = NotificationItem(id.toLongOrNull() ?: 0L, type, title, read)

    private companion object {
        const val PAGE_SIZE = 50
        const val UNREAD_KEY = "notifications:unread"
    }
}
