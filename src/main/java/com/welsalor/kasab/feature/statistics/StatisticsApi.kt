/*
 * Loads member statistics from a single authenticated RPC and caches them per user as encoded JSON
 * entities. Every method that takes a userId returns a neutral result for an empty id (null, 0,
 * false or nothing) and turns cache exceptions into that same result. serveCache and markSynced
 * both pass the "statistics" key and a SyncGate stamp to the cache's version helpers.
 */
package com.welsalor.kasab.feature.statistics

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.StatisticsCacheEntity
import com.welsalor.kasab.core.cache.SyncGate
import com.welsalor.kasab.core.cache.saveVersionAfterLoad
import com.welsalor.kasab.core.cache.versionServesCache
import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.SessionManager

import org.json.JSONObject

// GetMemberStatistics — total + 8 breakdowns dari 1 RPC, proto field camelCase.
class StatisticsApi(
    private val client: ConnectClient,
    private val sessions: SessionManager,
    private val cache: CacheStore,
    private val syncGate: SyncGate,
) : StatisticsRepository {

    /**
     * Runs the call inside sessions.withAuth, so fetch goes through the session manager.
     */
    private suspend fun authed(procedure: String, body: JSONObject): JSONObject =
        sessions.withAuth { client.call(procedure, body) }

    override suspend fun cached(userId: String): MemberStatistics? {
        if (userId.isEmpty()) return null
        // A storage error or a decode failure both give null, so a corrupt entry looks the same as
        // no cache.
        return runCatching {
            cache.statistics.get(userId)?.let { StatisticsCacheCodec.decode(it.json) }
        }.getOrNull()
    }

    override suspend fun syncedAt(userId: String): Long {
        if (userId.isEmpty()) return 0L
        // 0L stands for both "never synced" and "unreadable entry".
        return runCatching { cache.statistics.get(userId)?.syncedAt ?: 0L }.getOrDefault(0L)
    }

    override suspend fun save(userId: String, stats: MemberStatistics, stamp: Long) {
        if (userId.isEmpty()) return
        // A failed put is dropped without notice. The stored syncedAt is the caller's stamp, not
        // the current time.
        runCatching {
            cache.statistics.put(
                StatisticsCacheEntity(userId, StatisticsCacheCodec.encode(stats), stamp),
            )
        }
    }

    override suspend fun serveCache(userId: String, force: Boolean, ttlFresh: Boolean): Boolean {
        if (userId.isEmpty()) return false
        // A failed read counts as no cache.
        val hasCache = runCatching { cache.statistics.get(userId) != null }.getOrDefault(false)
        // The stamp lambda is handed to the helper, which decides whether to evaluate it.
        return cache.versionServesCache(userId, "statistics", force, hasCache, ttlFresh) {
            syncGate.stamp("statistics")
        }
    }

    override suspend fun markSynced(userId: String) {
        if (userId.isEmpty()) return
        cache.saveVersionAfterLoad(userId, "statistics") { syncGate.stamp("statistics") }
    }

    override suspend fun fetch(): MemberStatistics {
        val res = authed("/membership.v1.MemberService/GetMemberStatistics", JSONObject())
        // A missing array key gives an empty list. An element that is not an object makes
        // getJSONObject throw.
        fun rows(key: String) = res.optJSONArray(key)?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
        } ?: emptyList()
        // Only "L" and "P" are translated. Any other code, for example "X", is passed through
        // unchanged.
        fun label(g: String) = when (g) {
            "L" -> "Laki-laki"; "P" -> "Perempuan"; else -> g
        }
        // optInt gives 0 for a missing totalMembers, so an empty response becomes total 0 with
        // empty lists.
        return MemberStatistics(
            total = res.optInt("totalMembers"),
            genders = rows("byGender").map { StatGender(label(it.optString("gender")), it.optInt("count")) },
            ages = rows("byAge").map {
                // ageTo is null when the key is missing or JSON null. For example, ageFrom 60 with
                // no ageTo gives the open bracket from 60, to null.
                StatAge(
                    from = it.optInt("ageFrom"),
                    to = if (it.has("ageTo") && !it.isNull("ageTo")) it.optInt("ageTo") else null,
                    count = it.optInt("count"),
                )
            },
            platforms = rows("byPlatform").map {
                StatPlatform(
                    it.optString("platformId"),
                    it.optString("code"),
                    it.optString("name"),
                    it.optInt("count"),
                )
            },
            occupations = rows("byOccupation").map {
                StatOccupation(
                    it.optString("subId"),
                    it.optString("name"),
                    it.optString("categoryName"),
                    it.optInt("count"),
                )
            },
            regions1 = rows("byRegionLevel1").map {
                StatRegion(it.optString("regionId"), it.optString("name"), it.optInt("count"))
            },
            regions2 = rows("byRegionLevel2").map {
                StatRegion(it.optString("regionId"), it.optString("name"), it.optInt("count"))
            },
            regions3 = rows("byRegionLevel3").map {
                StatRegion(it.optString("regionId"), it.optString("name"), it.optInt("count"))
            },
            regions4 = rows("byRegionLevel4").map {
                StatRegion(it.optString("regionId"), it.optString("name"), it.optInt("count"))
            },
        )
    }
}
