/*
 * Sends the staff screens' Connect-RPC calls for job categories, clients, members, target previews
 * and job creation, each wrapped by SessionManager.withAuth through authed. The category list and
 * the first unfiltered client page read from CacheStore first, and versionServesCache decides
 * whether that copy may be returned. On a miss they fetch, replace the cached rows, mark them
 * fresh and save the version, and they fall back to cached rows on IOException. Writes drop the
 * matching cache entries only after the server call returns, so the next list refetches. The
 * userId lambda scopes the caches, and a blank id turns off client caching.
 */
package com.welsalor.kasab.feature.staff

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.CacheTtl
import com.welsalor.kasab.core.cache.ClientCacheEntity
import com.welsalor.kasab.core.cache.JobCategoryCacheEntity
import com.welsalor.kasab.core.cache.SyncGate
import com.welsalor.kasab.core.cache.saveVersionAfterLoad
import com.welsalor.kasab.core.cache.versionServesCache
import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.SessionManager
import com.welsalor.kasab.core.network.newIdempotencyKey

import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a ClientItem to its per-user cache row. The four region ids are stored as text, so
 * provinceId 0 becomes "0", and stamp goes into syncedAt.
 */
internal fun ClientItem.toCache(userId: String, stamp: Long) = ClientCacheEntity(
    userId = userId, id = id, name = name, contactName = contactName, phone = phone,
    email = email, notes = notes, isActive = isActive, version = version, jobCount = jobCount,
    provinceId = provinceId.toString(), regencyId = regencyId.toString(),
    districtId = districtId.toString(), villageId = villageId.toString(),
    rt = rt, rw = rw, street = street, postalCode = postalCode, syncedAt = stamp,
)

/**
 * Maps a cache row back to a ClientItem. A stored region id that does not parse as Int becomes 0,
 * and toBody leaves 0 out of requests.
 */
internal fun ClientCacheEntity.toItem() = ClientItem(
    id = id, name = name, contactName = contactName, phone = phone, email = email, notes = notes,
    isActive = isActive, jobCount = jobCount, version = version,
    provinceId = provinceId.toIntOrNull() ?: 0, regencyId = regencyId.toIntOrNull() ?: 0,
    districtId = districtId.toIntOrNull() ?: 0, villageId = villageId.toIntOrNull() ?: 0,
    rt = rt, rw = rw, street = street, postalCode = postalCode,
)

/** Concrete Connect-RPC client for the admin (staff) screens. */
class StaffApi(
    private val client: ConnectClient,
    private val sessions: SessionManager,
    private val cache: CacheStore,
    private val syncGate: SyncGate,
    private val userId: () -> String = { "" },
) {

    // Every RPC below passes through here, so each call runs inside the session wrapper. Extra
    // headers, such as the idempotency key, are handed unchanged to client.call.
    private suspend fun authed(procedure: String, body: JSONObject, headers: Map<String, String> = emptyMap()): JSONObject =
        sessions.withAuth { client.call(procedure, body, headers) }

    suspend fun listJobCategories(): List<JobCategoryItem> {
        val uid = userId().trim()
        val cached = cache.master.jobCategories()
        if (cached.isNotEmpty()) {
            // The cache is used only when it is non-empty and the version check accepts it, given
            // the TTL freshness of "master_job_categories". The trailing lambda supplies
            // syncGate.stamp("master") to that check.
            if (cache.versionServesCache(uid, "master", hasCache = true, ttlFresh = cache.masterFresh("master_job_categories"), cacheKey = "master_job_categories") {
                    syncGate.stamp("master")
                }
            ) {
                return cached.map { JobCategoryItem(it.id, it.name, it.defaultPoints) }
            }
        }
        return try {
            val body = JSONObject().put("activeOnly", true)
            val res = authed("/membership.v1.MasterDataService/ListJobCategories", body)
            val out = mutableListOf<JobCategoryItem>()
            // A response without "categories" returns an empty list and leaves the cache as it
            // was.
            val arr = res.optJSONArray("categories") ?: return emptyList()
            for (i in 0 until arr.length()) {
                val cat = arr.getJSONObject(i)
                out.add(JobCategoryItem(cat.optString("id"), cat.optString("name"), cat.optInt("defaultPoints")))
            }
            val stamp = CacheTtl.stamp()
            // Replaces the whole table, so a category the server no longer returns drops out of
            // the cache.
            cache.master.replaceJobCategories(
                out.map { JobCategoryCacheEntity(id = it.id, name = it.name, defaultPoints = it.defaultPoints, syncedAt = stamp) },
            )
            cache.markMaster("master_job_categories")
            // With no user id, only the TTL marker is updated and no version is saved.
            if (uid.isNotEmpty()) cache.saveVersionAfterLoad(uid, "master", cacheKey = "master_job_categories") { syncGate.stamp("master") }
            out
        } catch (ex: java.io.IOException) {
            val fb = cache.master.jobCategories()
            if (fb.isEmpty()) throw ex
            fb.map { JobCategoryItem(it.id, it.name, it.defaultPoints) }
        }
    }

    suspend fun upsertJobCategory(name: String, defaultPoints: Int): String {
        val body = JSONObject().put("name", name.trim()).put("defaultPoints", defaultPoints).put("isActive", true)
        val res = authed("/membership.v1.MasterDataService/UpsertJobCategory", body)
        // The cache is invalidated only once the server call has succeeded. A throwing call leaves
        // the cache untouched.
        cache.invalidateMaster("master_job_categories")
        return res.optString("id")
    }

    suspend fun listClients(query: String, pageToken: String = "", pageSize: Int = 20): Pair<List<ClientItem>, String> {
        // Only the unfiltered first page is cached. A query or a page token sets uid to "", which
        // skips both the cache read and the cache write, so listClients("ab") or listClients("",
        // "tok") always goes to the network.
        val uid = if (query.isBlank() && pageToken.isEmpty()) userId().trim() else ""
        val resource = "clients:$uid"
        if (uid.isNotEmpty()) {
            val cached = cache.clients.all(uid)
            if (cached.isNotEmpty()) {
                if (cache.versionServesCache(uid, "clients", hasCache = true, ttlFresh = cache.masterFresh(resource, CacheTtl.CLIENTS_MS)) {
                        syncGate.stamp("clients")
                    }
                ) {
                    // Cached rows come back with an empty next token, so the caller treats the
                    // cached list as the last page.
                    return Pair(cached.map { it.toItem() }, "")
                }
            }
        }
        val page = JSONObject().put("pageSize", pageSize)
        if (pageToken.isNotEmpty()) page.put("pageToken", pageToken)
        val body = JSONObject().put("page", page)
        if (query.isNotBlank()) body.put("nameQuery", query)
        val res = try {
            authed("/membership.v1.ClientService/ListClients", body)
        } catch (ex: java.io.IOException) {
            // Filtered or later pages have no cache to fall back on, so the IOException is
            // rethrown.
            if (uid.isEmpty()) throw ex
            val fb = cache.clients.all(uid)
            if (fb.isEmpty()) throw ex
            return Pair(fb.map { it.toItem() }, "")
        }
        val out = mutableListOf<ClientItem>()
        // A missing "clients" array returns an empty page and leaves the cache unchanged.
        val arr = res.optJSONArray("clients") ?: return Pair(emptyList(), "")
        for (i in 0 until arr.length()) out.add(parseClient(arr.getJSONObject(i)))
        val nextToken = res.optJSONObject("page")?.optString("nextPageToken") ?: ""
        if (uid.isNotEmpty()) {
            val stamp = CacheTtl.stamp()
            // Stores exactly this page's rows, so the cached list holds at most pageSize clients,
            // 20 by default.
            cache.clients.replace(uid, out.map { it.toCache(uid, stamp) })
            cache.markMaster(resource, uid)
            cache.saveVersionAfterLoad(uid, "clients") { syncGate.stamp("clients") }
        }
        return Pair(out, nextToken)
    }

    suspend fun getClient(id: String): ClientItem? {
        val uid = userId().trim()
        // Network first. On IOException it returns the cached row, or null if there is none; a
        // response without "client" also yields null.
        val res = try {
            val body = JSONObject().put("id", id)
            authed("/membership.v1.ClientService/GetClient", body)
        } catch (ex: java.io.IOException) {
            if (uid.isEmpty()) throw ex
            return cache.clients.find(uid, id)?.toItem()
        }
        val obj = res.optJSONObject("client") ?: return null
        val item = parseClient(obj)
        // Adds or overwrites this one row in the cache without touching the list's TTL marker.
        if (uid.isNotEmpty()) cache.clients.insert(listOf(item.toCache(uid, CacheTtl.stamp())))
        return item
    }

    // The default key is new on every call, so a retry reuses a key only if the caller passes the
    // same one.
    suspend fun createClient(form: ClientForm, idempotencyKey: String = newIdempotencyKey()): String {
        val body = toBody(form)
        val res = authed("/membership.v1.ClientService/CreateClient", body, mapOf("idempotency-key" to idempotencyKey))
        dropClients()
        return res.optString("id")
    }

    suspend fun updateClient(form: ClientForm): Int {
        // Adds id, isActive and version to the create body, and returns the version from the
        // response, or 0 when it is absent.
        val body = toBody(form).put("id", form.id).put("isActive", form.isActive).put("version", form.version)
        val res = authed("/membership.v1.ClientService/UpdateClient", body)
        dropClients()
        return res.optInt("version")
    }

    // Clears the freshness marker for "clients:<uid>", so the next unfiltered listClients goes to
    // the server.
    private suspend fun dropClients() {
        val uid = userId().trim()
        if (uid.isNotEmpty()) cache.invalidateMaster("clients:$uid")
    }

    private fun textArray(values: List<String>): JSONArray {
        val arr = JSONArray()
        for (v in values) arr.put(v)
        return arr
    }

    // Trims the free-text fields but sends rt, rw and postalCode as given. A region id is sent
    // only when it is positive, so 0 means no region.
    private fun toBody(form: ClientForm): JSONObject {
        val o = JSONObject().put("name", form.name.trim()).put("contactName", form.contactName.trim())
            .put("phone", form.phone.trim()).put("email", form.email.trim()).put("notes", form.notes.trim())
            .put("rt", form.rt).put("rw", form.rw).put("street", form.street.trim()).put("postalCode", form.postalCode)
        if (form.provinceId > 0) o.put("provinceId", form.provinceId)
        if (form.regencyId > 0) o.put("regencyId", form.regencyId)
        if (form.districtId > 0) o.put("districtId", form.districtId)
        if (form.villageId > 0) o.put("villageId", form.villageId)
        return o
    }

    private fun parseClient(c: JSONObject) = ClientItem(
        c.optString("id"), c.optString("name"), c.optString("contactName"), c.optString("phone"),
        c.optString("email"), c.optString("notes"), c.optBoolean("isActive"), c.optInt("jobCount"), c.optInt("version"),
        c.optInt("provinceId"), c.optInt("regencyId"), c.optInt("districtId"), c.optInt("villageId"),
        c.optString("rt"), c.optString("rw"), c.optString("street"), c.optString("postalCode"),
    )

    // Not cached. Each filter is added only when it is set: blank text, empty lists and negative
    // ages count as unset, while ageFrom 0 is sent. The result is the rows, the next page token
    // and totalCount, which is 0 when absent.
    suspend fun listMembers(
        status: String,
        query: String = "",
        pageToken: String = "",
        pageSize: Int = 25,
        regionId: String = "",
        platformIds: List<String> = emptyList(),
        occupationIds: List<String> = emptyList(),
        roles: List<String> = emptyList(),
        gender: String = "",
        ageFrom: Int = -1,
        ageTo: Int = -1,
    ): Triple<List<MemberRow>, String, Int> {
        val page = JSONObject().put("pageSize", pageSize)
        if (pageToken.isNotEmpty()) page.put("pageToken", pageToken)
        val body = JSONObject().put("page", page).put("status", status)
        if (query.isNotBlank()) body.put("nameQuery", query)
        if (regionId.isNotBlank()) body.put("regionId", regionId)
        if (platformIds.isNotEmpty()) body.put("platformIds", textArray(platformIds))
        if (occupationIds.isNotEmpty()) body.put("occupationIds", textArray(occupationIds))
        if (roles.isNotEmpty()) body.put("roles", textArray(roles))
        if (gender.isNotBlank()) body.put("gender", gender)
        if (ageFrom >= 0) body.put("ageFrom", ageFrom)
        if (ageTo >= 0) body.put("ageTo", ageTo)
        val res = authed("/membership.v1.MemberService/ListMembers", body)
        // A missing "members" array returns an empty page with totalCount 0, even if the response
        // carries a count.
        val arr = res.optJSONArray("members") ?: return Triple(emptyList(), "", 0)
        val out = mutableListOf<MemberRow>()
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            val roleArr = m.optJSONArray("roles")
            // Role names that are blank are dropped, so a row's roles can be shorter than the
            // server array.
            val roles = if (roleArr == null) emptyList() else (0 until roleArr.length()).map { roleArr.optString(it) }.filter { it.isNotBlank() }
            out.add(
                MemberRow(
                    m.optString("userId"), m.optString("fullName"), m.optString("email"),
                    m.optString("status"), m.optString("whatsapp"), m.optString("villageName"),
                    m.optString("occupationName"), m.optString("submittedAt"), m.optString("rejectedReason"),
                    roles,
                ),
            )
        }
        return Triple(out, res.optJSONObject("page")?.optString("nextPageToken") ?: "", res.optInt("totalCount"))
    }

    /** Pairs of (targetType, refId). */
    suspend fun previewTargets(targets: List<Pair<String, String>>): Long {
        val arr = JSONArray()
        for ((type, ref) in targets) arr.put(JSONObject().put("targetType", type).put("refId", ref))
        val body = JSONObject().put("targets", arr)
        val res = authed("/membership.v1.JobService/PreviewTargets", body)
        // Reads count as text first, since the protobuf JSON mapping sends 64-bit integers as
        // strings. If that does not parse, the numeric form is used, and a missing count gives 0.
        return (res.optString("count")).toLongOrNull() ?: res.optLong("count")
    }

    suspend fun createJob(
        title: String,
        description: String,
        categoryId: String,
        clientId: String,
        quota: Int,
        pointsValue: Int,
        durationMinutes: Int,
        durationMinMinutes: Int,
        durationMaxMinutes: Int,
        submitGraceMinutes: Int,
        claimMode: String,
        clientVisible: Boolean,
        evidenceRequired: Boolean,
        scheduleMode: String,
        scheduleStartAt: String,
        scheduleEndAt: String,
        targets: List<Pair<String, String>>,
        idempotencyKey: String = newIdempotencyKey(),
    ): String {
        val arr = JSONArray()
        for ((type, ref) in targets) arr.put(JSONObject().put("targetType", type).put("refId", ref))
        val body = JSONObject()
            .put("title", title).put("description", description).put("categoryId", categoryId)
            .put("quota", quota).put("pointsValue", pointsValue)
            .put("workDurationMinutes", durationMinutes).put("durationMinMinutes", durationMinMinutes)
            .put("durationMaxMinutes", durationMaxMinutes).put("submitGraceMinutes", submitGraceMinutes)
            .put("claimMode", claimMode).put("clientVisibleToMember", clientVisible)
            .put("evidenceRequired", evidenceRequired).put("scheduleMode", scheduleMode).put("targets", arr)
        if (clientId.isNotEmpty()) body.put("clientId", clientId)
        // Start and end times are sent only in "random" schedule mode, and only when non-empty. In
        // any other mode they are ignored.
        if (scheduleMode == "random") {
            if (scheduleStartAt.isNotEmpty()) body.put("scheduleStartAt", scheduleStartAt)
            if (scheduleEndAt.isNotEmpty()) body.put("scheduleEndAt", scheduleEndAt)
        }
        // The idempotency key goes in a header and follows the same default rule as createClient.
        val res = authed("/membership.v1.JobService/CreateJob", body, mapOf("idempotency-key" to idempotencyKey))
        val uid = userId().trim()
        // A new job makes the user's cached dashboard and job lists out of date, so both are
        // deleted for the next read.
        if (uid.isNotEmpty()) { cache.dashboard.delete(uid); cache.jobs.deleteForUser(uid) }
        return res.optString("id")
    }
}
