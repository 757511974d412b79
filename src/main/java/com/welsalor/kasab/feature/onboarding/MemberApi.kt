/*
 * Fetches and caches the signed-in member's profile, reads other members, and reads the platform,
 * region and occupation master lists, all through one authenticated call helper. The profile and
 * the platform and occupation lists are read-through: a cached copy is checked by TTL and then by
 * the version gate; otherwise the network result is written back to the cache and its version is
 * saved. A network IOException falls back to whatever the cache still holds. Profile submits and
 * edits send an idempotency header and then drop cached data for the caller, so later reads fetch
 * again.
 */
package com.welsalor.kasab.feature.onboarding

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.CacheTtl
import com.welsalor.kasab.core.cache.OccupationCategoryEntity
import com.welsalor.kasab.core.cache.OccupationSubEntity
import com.welsalor.kasab.core.cache.PlatformCacheEntity
import com.welsalor.kasab.core.cache.ProfileSnapshotEntity
import com.welsalor.kasab.core.cache.SyncGate
import com.welsalor.kasab.core.cache.saveVersionAfterLoad
import com.welsalor.kasab.core.cache.versionServesCache
import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.SessionManager
import com.welsalor.kasab.core.network.newIdempotencyKey
import com.welsalor.kasab.core.session.Roles
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Member, master-data and onboarding RPC client. Every call goes through
 * [SessionManager.withAuth].
 *
 * The profile (30 min TTL) and the platform/occupation masters are read
 * through [CacheStore]: the cached copy is served when [versionServesCache]
 * allows it, and also when the network call fails.
 */
class MemberApi(
    private val client: ConnectClient,
    private val sessions: SessionManager,
    private val cache: CacheStore,
    private val syncGate: SyncGate,
) {
    /**
     * Single entry point for RPCs; every public method goes through it, so auth handling stays in
     * SessionManager.withAuth. Headers default to none and are used only by the submit and update
     * calls.
     */
    private suspend fun authed(
        procedure: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject = sessions.withAuth { client.call(procedure, body, headers) }

    /** The signed-in caller's id (JWT sub) — the per-user profile cache key. */
    suspend fun currentUserId(): String = Roles.subject(client.accessToken)

    /**
     * Order: cache (unless forced), then network, then the cached snapshot on IOException. A
     * successful fetch rewrites the snapshot and saves its version.
     */
    suspend fun getMyProfile(force: Boolean = false): MyProfile {
        val uid = currentUserId()
        // An empty uid means no subject could be read from the token, so there is no cache key and
        // the method goes straight to the network.
        if (!force && uid.isNotEmpty()) {
            // A failing cache read is treated as a miss instead of an error, so the network path
            // still runs.
            val row = runCatching { cache.profile.latest(uid) }.getOrNull()
            if (row != null && row.json.isNotBlank()) {
                // A snapshot that no longer parses is also a miss, never an exception.
                val parsed = runCatching { parseProfile(JSONObject(row.json)) }.getOrNull()
                if (parsed != null) {
                    // TTL freshness is only one input; versionServesCache makes the final call,
                    // given force (always false on this branch) and hasCache = true. The callback
                    // passed to it stamps the "profile" sync gate.
                    val ttlFresh = CacheTtl.isFresh(row.syncedAt, CacheTtl.PROFILE_MS)
                    if (cache.versionServesCache(uid, "profile", force, true, ttlFresh) {
                            syncGate.stamp("profile")
                        }
                    ) return parsed
                }
            }
        }
        // Only IOException triggers the offline fallback; other failures from authed propagate
        // unchanged.
        val resp = try {
            authed("/membership.v1.MemberService/GetMyProfile", JSONObject())
        } catch (e: IOException) {
            // Offline: fall back to the last-known snapshot rather than an error.
            return cachedProfile() ?: throw e
        }
        // A response without a profile object returns an empty MyProfile and leaves the cache and
        // saved version untouched.
        val p = resp.optJSONObject("profile") ?: return MyProfile()
        val profile = parseProfile(p)
        // The snapshot is keyed by the server's userId, not the token subject. A profile without
        // an id is returned but not cached.
        if (profile.userId.isNotEmpty()) {
            // The raw profile JSON is stored so that cached reads go through the same parseProfile
            // as network reads. The roles column is a comma-joined copy, for example
            // ["admin","member"] becomes "admin,member".
            cache.profile.put(
                ProfileSnapshotEntity(
                    userId = profile.userId,
                    status = profile.status,
                    fullName = profile.fullName,
                    email = profile.email,
                    roles = profile.roles.joinToString(","),
                    json = p.toString(),
                    syncedAt = CacheTtl.stamp(),
                )
            )
            // The version is saved only after the row is written, so the gate never points at a
            // snapshot that does not exist.
            cache.saveVersionAfterLoad(profile.userId, "profile") { syncGate.stamp("profile") }
        }
        return profile
    }

    /** The last-synced profile snapshot (offline floor), or null. */
    private suspend fun cachedProfile(): MyProfile? {
        val uid = currentUserId()
        // Without a subject there is no key, so the offline fallback has nothing to return and the
        // caller rethrows the IOException.
        if (uid.isEmpty()) return null
        val row = runCatching { cache.profile.latest(uid) }.getOrNull() ?: return null
        if (row.json.isBlank()) return null
        // Any parse failure yields null, which makes getMyProfile rethrow the original network
        // error.
        return runCatching { parseProfile(JSONObject(row.json)) }.getOrNull()
    }

    /** Full profile of any member. */
    suspend fun getMember(userId: String): MyProfile {
        val resp = authed(
            "/membership.v1.MemberService/GetMember",
            JSONObject().put("userId", userId),
        )
        // A missing profile object yields an empty MyProfile instead of a parse error.
        return parseProfile(resp.optJSONObject("profile") ?: return MyProfile())
    }

    /** Records that a member's contact details were accessed. */
    suspend fun recordContactAccess(userId: String, channel: String = "view_member") {
        authed(
            "/membership.v1.MemberService/RecordContactAccess",
            JSONObject().put("userId", userId).put("channel", channel),
        )
    }

    /**
     * Same read-through shape as the profile: cache, then version gate, then network, with the
     * cache again on IOException. An empty cache always forces a fetch.
     */
    suspend fun listPlatforms(): List<PlatformEntry> {
        val uid = currentUserId()
        val cached = cache.master.platforms()
        if (cached.isNotEmpty()) {
            val ttlFresh = cache.masterFresh("master_platforms")
            // Each master list stores the version it was loaded at under its own key, so one list's
            // fetch never marks another as current.
            if (cache.versionServesCache(uid, "master", hasCache = true, ttlFresh = ttlFresh, cacheKey = "master_platforms") {
                    syncGate.stamp("master")
                }
            ) {
                // Cached rows are mapped back to the API type without any network call.
                return cached.map { it.toPlatformEntry() }
            }
        }
        return try {
            val arr = authed("/membership.v1.MasterDataService/ListPlatforms", JSONObject())
                .optJSONArray("platforms") ?: return emptyList()
            val out = (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                // optString and optBoolean default missing fields to "" and false, except
                // isActive, which defaults to true.
                PlatformEntry(
                    id = p.optString("id"),
                    name = p.optString("name"),
                    category = p.optString("category"),
                    inputType = p.optString("inputType"),
                    isRequired = p.optBoolean("isRequired"),
                    isActive = p.optBoolean("isActive", true),
                )
            }
            // One timestamp is shared by every row of this load, so the whole list carries a
            // single syncedAt.
            val stamp = CacheTtl.stamp()
            // Replaces the whole platform table, so platforms missing from the response disappear
            // from the cache.
            cache.master.replacePlatforms(out.map {
                PlatformCacheEntity(
                    it.id, it.name, it.category, it.inputType,
                    it.isRequired, it.isActive, stamp,
                )
            })
            // The TTL mark is always set. The version save needs a user key, so it is skipped when
            // uid is empty and only the TTL then governs reuse.
            cache.markMaster("master_platforms")
            if (uid.isNotEmpty()) cache.saveVersionAfterLoad(uid, "master", cacheKey = "master_platforms") { syncGate.stamp("master") }
            out
        } catch (e: IOException) {
            // After an IOException the cache is served without any TTL or version check; only an
            // empty cache lets the error through.
            cache.master.platforms().takeIf { it.isNotEmpty() }?.map { it.toPlatformEntry() }
                ?: throw e
        }
    }

    /** Number of members awaiting review (fetches a single-row page). */
    suspend fun pendingMemberCount(): Int {
        // Asks for a page of one pending member and reads only the total. A missing totalCount
        // reads as 0.
        val resp = authed(
            "/membership.v1.MemberService/ListMembers",
            JSONObject().put("status", "pending")
                .put("page", JSONObject().put("pageSize", 1)),
        )
        return resp.optInt("totalCount")
    }

    /** Replaces the caller's own social accounts. */
    suspend fun updateMyAccounts(accounts: List<SocAccount>) {
        // Entries are sent in list order with no dedup or validation; an empty list sends an empty
        // array.
        val arr = JSONArray()
        for (a in accounts) {
            arr.put(
                JSONObject()
                    .put("platformId", a.platformId)
                    .put("username", a.username)
                    .put("profileUrl", a.profileUrl),
            )
        }
        // Any failure here throws before invalidateSnapshot, so the snapshot is dropped only after
        // the server accepts the update.
        authed(
            "/membership.v1.MemberService/UpdateMyAccounts",
            JSONObject().put("accounts", arr),
        )
        // Drop the profile snapshot so the next GetMyProfile refetches the
        // server state.
        invalidateSnapshot()
    }

    /** Drop the cached profile snapshot for the signed-in user. */
    private suspend fun invalidateSnapshot() {
        val uid = currentUserId()
        // Delete failures are swallowed; at worst the old snapshot is served until its TTL or
        // version check rejects it.
        if (uid.isNotEmpty()) runCatching { cache.profile.delete(uid) }
    }

    /**
     * Shared by network and cache reads. Missing scalar fields become "" and missing arrays become
     * empty lists, but getJSONObject throws if an array element is not an object.
     */
    private fun parseProfile(p: JSONObject): MyProfile {
        val occ = mutableListOf<OccupationRef>()
        val ocArr = p.optJSONArray("occupations")
        if (ocArr != null) {
            for (i in 0 until ocArr.length()) {
                val o = ocArr.getJSONObject(i)
                occ += OccupationRef(
                    subId = o.optString("subId"),
                    name = o.optString("name"),
                    category = o.optString("category"),
                )
            }
        }
        val accounts = mutableListOf<SocAccount>()
        val aArr = p.optJSONArray("accounts")
        if (aArr != null) {
            for (i in 0 until aArr.length()) {
                val a = aArr.getJSONObject(i)
                accounts += SocAccount(
                    platformId = a.optString("platformId"),
                    username = a.optString("username"),
                    profileUrl = a.optString("profileUrl"),
                )
            }
        }
        val roles = mutableListOf<String>()
        val rArr = p.optJSONArray("roles")
        if (rArr != null) {
            // Blank role strings are dropped, for example ["admin","","member"] gives
            // ["admin","member"].
            for (i in 0 until rArr.length()) rArr.optString(i).takeIf { it.isNotBlank() }?.let { roles += it }
        }
        return MyProfile(
            userId            = p.optString("userId"),
            fullName          = p.optString("fullName"),
            email             = p.optString("email"),
            status            = p.optString("status"),
            rejectedReason    = p.optString("rejectedReason"),
            birthPlace        = p.optString("birthPlace"),
            birthDate         = p.optString("birthDate"),
            gender            = p.optString("gender"),
            rtRw              = p.optString("rtRw"),
            street            = p.optString("street"),
            postalCode        = p.optString("postalCode"),
            villageId         = p.optString("villageId"),
            districtId        = p.optString("districtId"),
            regencyId         = p.optString("regencyId"),
            provinceId        = p.optString("provinceId"),
            occupationSubId   = p.optString("occupationSubId"),
            villageName       = p.optString("villageName"),
            districtName      = p.optString("districtName"),
            regencyName       = p.optString("regencyName"),
            provinceName      = p.optString("provinceName"),
            occupationName    = p.optString("occupationName"),
            occupationCategory = p.optString("occupationCategory"),
            submittedAt       = p.optString("submittedAt"),
            approvedAt        = p.optString("approvedAt"),
            occupations       = occ,
            accounts          = accounts,
            roles             = roles,
        )
    }

    // ── Region master ─────────────────────────────────────────────────────

    suspend fun listRegions(
        parentId: String,
        level: String,
        query: String = "",
        limit: Int = 20,
    ): List<RegionNode> {
        val body = JSONObject()
            .put("parentId", parentId)
            .put("level", level)
        // query and limit go out together and only for a search. Without a query, limit is never
        // sent, so the server chooses the page size.
        if (query.isNotEmpty()) body.put("query", query).put("limit", limit)
        val arr = authed("/membership.v1.MasterDataService/ListRegions", body)
            .optJSONArray("regions")
        // A missing regions array yields an empty list. Region lists are never cached.
        return arr?.toRegionList() ?: emptyList()
    }

    // ── Occupation master ─────────────────────────────────────────────────

    suspend fun listOccupations(): List<OccCategory> {
        // Mirrors listPlatforms, but the cache holds separate category and sub tables that are
        // rebuilt into a tree.
        val uid = currentUserId()
        // Serve the cached tree when the version gate allows it.
        val cached = cachedOccupations()
        if (cached.isNotEmpty()) {
            val ttlFresh = cache.masterFresh("master_occupations")
            if (cache.versionServesCache(uid, "master", hasCache = true, ttlFresh = ttlFresh, cacheKey = "master_occupations") {
                    syncGate.stamp("master")
                }
            ) {
                return cached
            }
        }
        return try {
            // Only active occupations are requested, so the cache holds only those.
            val categories = authed(
                "/membership.v1.MasterDataService/ListOccupations",
                JSONObject().put("activeOnly", true),
            ).optJSONArray("categories") ?: return emptyList()
            val out = mutableListOf<OccCategory>()
            val catRows = mutableListOf<OccupationCategoryEntity>()
            val subRows = mutableListOf<OccupationSubEntity>()
            val stamp = CacheTtl.stamp()
            // One pass builds both the returned tree and the flat rows to cache. Each sub row
            // repeats its category's id and name.
            for (i in 0 until categories.length()) {
                val c = categories.getJSONObject(i)
                val catId = c.optString("id")
                val catName = c.optString("name")
                val subs = mutableListOf<OccSub>()
                val sArr = c.optJSONArray("subcategories")
                if (sArr != null) {
                    for (j in 0 until sArr.length()) {
                        val s = sArr.getJSONObject(j)
                        val subId = s.optString("id")
                        val subName = s.optString("name")
                        subs += OccSub(subId, subName)
                        subRows += OccupationSubEntity(subId, catId, catName, subName, stamp)
                    }
                }
                // A category row is added even when it has no subcategories, so it still appears
                // after a cache rebuild.
                catRows += OccupationCategoryEntity(catId, catName, stamp)
                out += OccCategory(catId, catName, subs)
            }
            // Both tables are replaced together from the same response and stamp.
            cache.master.replaceOccupations(catRows, subRows)
            cache.markMaster("master_occupations")
            if (uid.isNotEmpty()) cache.saveVersionAfterLoad(uid, "master", cacheKey = "master_occupations") { syncGate.stamp("master") }
            out
        } catch (e: IOException) {
            // As with platforms, the IOException fallback skips the TTL and version checks.
            cachedOccupations().takeIf { it.isNotEmpty() } ?: throw e
        }
    }

    /** Rebuild the typed category tree from the cached flat sub rows. */
    private suspend fun cachedOccupations(): List<OccCategory> {
        val cats = cache.master.occupationCategories()
        if (cats.isEmpty()) return emptyList()
        // Subs are grouped by categoryId. A category with no matching sub rows gets an empty subs
        // list, and sub rows whose category is absent are ignored.
        val subsByCat = cache.master.occupationSubs().groupBy { it.categoryId }
        return cats.map { c ->
            OccCategory(
                id = c.id,
                name = c.name,
                subs = (subsByCat[c.id] ?: emptyList()).map { s ->
                    OccSub(s.id, s.name)
                },
            )
        }
    }

    /**
     * Drops the cached row's timestamp; the other fields map across by position.
     */
    private fun PlatformCacheEntity.toPlatformEntry() =
        PlatformEntry(id, name, category, inputType, isRequired, isActive)

    // ── Submit ────────────────────────────────────────────────────────────

    /**
     * Submits the caller's member profile and returns the status the server
     * reports. [idempotencyKey] is sent as the `idempotency-key` header.
     */
    suspend fun submitProfile(
        input: ProfileInput,
        idempotencyKey: String = newIdempotencyKey(),
    ): String {
        // Up to 5 distinct positive occupations: occupationSubId is the
        // primary (the first), occupationSubIds holds the rest.
        val ids = input.occupationIds.distinct().filter { it > 0 }.take(5)
        // Example: occupationIds [7,7,3,-1,9] become [7,3,9]; 7 is sent as occupationSubId and
        // [3,9] as occupationSubIds. With no valid ids, 0 is sent and the array is empty.
        // consentVersion is fixed at 1.
        val body = JSONObject()
            .put("fullName", input.fullName)
            .put("birthPlace", input.birthPlace)
            .put("birthDate", input.birthDate)
            .put("gender", input.gender)
            .put("provinceId", input.provinceId)
            .put("regencyId", input.regencyId)
            .put("districtId", input.districtId)
            .put("villageId", input.villageId)
            .put("rt", input.rt)
            .put("rw", input.rw)
            .put("street", input.street)
            .put("postalCode", input.postalCode)
            .put("occupationSubId", ids.firstOrNull() ?: 0)
            .put("occupationSubIds", JSONArray(ids.drop(1)))
            .put("whatsapp", input.whatsapp)
            .put("consentVersion", 1)

        // The header lets a retry with the same key be matched to the first attempt. If the call
        // throws, neither the snapshot nor the statistics are dropped.
        val resp = authed(
            "/membership.v1.MemberService/SubmitProfile",
            body,
            mapOf("idempotency-key" to idempotencyKey),
        )
        // The profile changed — drop the snapshot so the next read refetches
        // the server state.
        invalidateSnapshot()
        // The occupation may have changed; drop this user's cached statistics
        // so the next read is a real fetch.
        cache.statistics.deleteForUser(Roles.subject(client.accessToken))
        // A response without status returns "".
        return resp.optString("status")
    }

    /**
     * Edits a member's profile fields. [reason] is sent only when it is not
     * blank; [idempotencyKey] is sent as the `idempotency-key` header.
     */
    suspend fun updateMemberProfile(
        input: ProfileInput,
        userId: String,
        reason: String = "",
        idempotencyKey: String = newIdempotencyKey(),
    ) {
        // Same occupation normalization as submitProfile: distinct, positive, at most five, with
        // the first as primary.
        val ids = input.occupationIds.distinct().filter { it > 0 }.take(5)
        // Unlike submitProfile, this body names the target userId and carries no consentVersion.
        val body = JSONObject()
            .put("userId", userId)
            .put("fullName", input.fullName)
            .put("birthPlace", input.birthPlace)
            .put("birthDate", input.birthDate)
            .put("gender", input.gender)
            .put("provinceId", input.provinceId)
            .put("regencyId", input.regencyId)
            .put("districtId", input.districtId)
            .put("villageId", input.villageId)
            .put("rt", input.rt)
            .put("rw", input.rw)
            .put("street", input.street)
            .put("postalCode", input.postalCode)
            .put("occupationSubId", ids.firstOrNull() ?: 0)
            .put("occupationSubIds", JSONArray(ids.drop(1)))
            .put("whatsapp", input.whatsapp)
        // A blank reason, including the default "", leaves the key out entirely.
        if (reason.isNotBlank()) body.put("reason", reason)
        // Unlike submitProfile, the profile snapshot is not dropped here.
        authed(
            "/membership.v1.MemberService/UpdateMemberProfile",
            body,
            mapOf("idempotency-key" to idempotencyKey),
        )
        // The row changed — drop cached statistics so the next read is real.
        runCatching {
            // Statistics are dropped for the signed-in caller's subject, not for the userId being
            // edited. A failure here is ignored once the server call has succeeded.
            cache.statistics.deleteForUser(Roles.subject(client.accessToken))
        }
    }

    /**
     * Missing fields become "". path falls back to name when empty, for example {name:"X"} gives
     * path "X".
     */
    private fun JSONArray.toRegionList(): List<RegionNode> {
        val out = mutableListOf<RegionNode>()
        for (i in 0 until length()) {
            val r = getJSONObject(i)
            out += RegionNode(
                id         = r.optString("id"),
                name       = r.optString("name"),
                code       = r.optString("code"),
                postalCode = r.optString("postalCode"),
                path       = r.optString("path").ifEmpty { r.optString("name") },
                provinceId = r.optString("provinceId"),
                regencyId  = r.optString("regencyId"),
                districtId = r.optString("districtId"),
            )
        }
        return out
    }
}
