package com.welsalor.kasab.core.cache

import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.SessionManager
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps `membership.v1.SyncService/GetSyncInfo`, the version poll used to decide whether cached data can be
 * reused without a fetch.
 */
class SyncGate(private val client: ConnectClient, private val sessions: SessionManager) {

    /** Current version stamp for one [resource], or null when none is reported or the call fails. */
    suspend fun stamp(resource: String): String? = try {
        val res = sessions.withAuth { client.call("/membership.v1.SyncService/GetSyncInfo", request(resource)) }
        // Only [resource] was requested; if the server omits it, the lookup yields null.
        parse(res)[resource]
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the catch-all below and turned
        // into a null stamp.
        throw e
    } catch (e: Exception) {
        // Any failure counts as "no version" so callers fall back to fetching.
        null
    }

    companion object {
        /** `{"resource":["point_ledger"]}`, or `{}` when [resource] is empty. */
        internal fun request(resource: String): JSONObject =
            if (resource.isEmpty()) JSONObject() else JSONObject().put("resource", JSONArray().put(resource))

        /** Maps the response's `rows` to resource -> version stamp, skipping rows with a blank resource. */
        internal fun parse(res: JSONObject): Map<String, String> {
            val arr = res.optJSONArray("rows") ?: return emptyMap()
            val out = mutableMapOf<String, String>()
            for (i in 0 until arr.length()) {
                // Throws when an element is not an object; stamp() then reports null.
                val row = arr.getJSONObject(i)
                val name = row.optString("resource")
                // With duplicate names, the last row wins.
                if (name.isNotBlank()) out[name] = row.optString("version")
            }
            return out
        }
    }
}

/**
 * Serve the cache fresh (no fetch) when the server's version [remoteStamp] still matches the one we last
 * stored for [resource]:
 *
 * - stored == remote -> data unchanged -> true (cache reused with NO fetch),
 * - stored != remote (changed, or never stamped) -> false (caller fetches + persists via [saveVersionAfterLoad]),
 * - [remoteStamp] returns null -> fall back to the plain TTL [ttlFresh].
 *
 * [force] always fetches. Returns false when there is nothing cached or no signed-in [userId].
 *
 * [cacheKey] keys the STORED stamp; it defaults to [resource]. Resources whose data differs per argument
 * should pass a distinct per-scope [cacheKey] but keep [resource] as the SyncService name for [remoteStamp].
 */
suspend fun CacheStore.versionServesCache(
    userId: String,
    resource: String,
    force: Boolean = false,
    hasCache: Boolean,
    ttlFresh: Boolean,
    cacheKey: String = resource,
    remoteStamp: suspend () -> String?,
): Boolean {
    // Checked before polling, so forced loads and empty caches never make a network call.
    if (force || !hasCache || userId.isEmpty()) return false
    val stored = syncVersion(userId, cacheKey)
    // A null stamp means no answer from the server, so the time-based freshness decides instead.
    val current = remoteStamp() ?: return ttlFresh
    return stored == current
}

/** After a fresh fetch persists data, record the server's current version [resource] stamp (best-effort). */
suspend fun CacheStore.saveVersionAfterLoad(
    userId: String,
    resource: String,
    cacheKey: String = resource,
    remoteStamp: suspend () -> String?,
) {
    // With no stamp, the previously stored one is left unchanged.
    val v = remoteStamp() ?: return
    putSyncVersion(userId, cacheKey, v)
}
