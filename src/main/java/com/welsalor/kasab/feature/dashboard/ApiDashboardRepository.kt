package com.welsalor.kasab.feature.dashboard

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.DashboardCacheEntity
import com.welsalor.kasab.core.cache.SyncGate
import com.welsalor.kasab.core.cache.saveVersionAfterLoad
import com.welsalor.kasab.core.cache.versionServesCache
import com.welsalor.kasab.core.network.NotificationApi
import com.welsalor.kasab.feature.articles.ArticleSummary
import com.welsalor.kasab.feature.articles.ArticlesApi
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.jobs.StatusLabels
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.feature.sosmed.SosmedViewModel

/**
 * [DashboardRepository] backed by the live backend.
 *
 *  • [fetch] — the member counts (open jobs, working, done, earned points) are always fetched;
 *    the staff-only numbers (review queue, pending members, closed jobs, total points) are fetched
 *    only when `isStaff` is true. A failed optional call yields 0 (or null) rather than crashing
 *    the dashboard.
 *
 * The last snapshot is persisted via [save] and read back via [cached]; [serveCache] and
 * [markSynced] use the [syncGate] stamp to decide whether the cached snapshot is still current.
 */
class ApiDashboardRepository(
    private val jobsApi: JobsApi,
    private val memberApi: MemberApi,
    private val notificationApi: NotificationApi,
    private val articlesApi: ArticlesApi,
    private val cache: CacheStore,
    internal val syncGate: SyncGate,
) : DashboardRepository {

    override suspend fun cached(userId: String): DashboardCacheEntity? = cache.dashboard.get(userId)

    override suspend fun profileName(userId: String): String = cache.profile.get(userId)?.fullName.orEmpty()

    override suspend fun cachedArticle(): ArticleSummary? = articlesApi.cachedPublished()

    override suspend fun save(userId: String, state: DashboardUiState, stamp: Long) {
        cache.dashboard.put(state.toCacheEntity(userId, stamp))
    }

    override suspend fun serveCache(userId: String, force: Boolean, ttlFresh: Boolean): Boolean {
        // A blank user id never serves the cache, so the caller always loads fresh.
        if (userId.isEmpty()) return false
        val hasCache = cache.dashboard.get(userId) != null
        return cache.versionServesCache(userId, "dashboard", force, hasCache, ttlFresh) {
            syncGate.stamp("dashboard")
        }
    }

    override suspend fun markSynced(userId: String) {
        if (userId.isEmpty()) return
        // The stamp is taken from the same "dashboard" key that serveCache compares against, so
        // call this only after a load has succeeded.
        cache.saveVersionAfterLoad(userId, "dashboard") { syncGate.stamp("dashboard") }
    }

    override suspend fun fetch(isStaff: Boolean): DashboardSnapshot {
        // These four member counts are not wrapped in runCatching, so any failure here propagates
        // and fetch throws instead of returning a partial snapshot.
        val available = jobsApi.listJobs(statuses = listOf("available")).total
        val working = jobsApi.listMyAssignments(statuses = StatusLabels.PENDING_ASSIGNMENTS.toList()).total
        val done = jobsApi.listMyAssignments(statuses = StatusLabels.DONE_ASSIGNMENTS.toList()).total
        val points = jobsApi.getMyPoints().toLong()
        val unread = runCatching { notificationApi.getUnreadCount().toInt() }.getOrDefault(0)

        var reviewQueue = 0
        var pendingMembers = 0
        var staffClosed = 0L
        var totalPoints = 0L

        // If the profile call fails, sosmedEmpty, sosmedMissing and userInitial all
        // stay null, meaning unknown, which is distinct from an empty list.
        val profile = runCatching { memberApi.getMyProfile() }.getOrNull()
        val articlePage = runCatching { articlesApi.listArticles(statuses = listOf("published")) }.getOrNull()
        val sosmedEmpty = profile?.accounts?.isEmpty()
        // Labels of the known social fields the backend offers a platform for but the member hasn't linked.
        val sosmedMissing = profile?.let { p ->
            runCatching {
                // If listing platforms fails, the missing list is null rather than empty.
                val platforms = memberApi.listPlatforms()
                val nameById = platforms.associate { it.id to it.name.lowercase() }
                // Linked names are lowercased, so they match FIELDS keys only when those keys are
                // lowercase too.
                val linked = p.accounts.mapNotNull { nameById[it.platformId] }.toSet()
                SosmedViewModel.FIELDS.map { it.key }
                    .filter { key -> platforms.any { it.name.equals(key, ignoreCase = true) } }
                    .filter { it !in linked }
                    .map { key -> SosmedViewModel.FIELDS.first { it.key == key }.label }
            }.getOrNull()
        }
        // A blank initial is turned into null so it reads the same as a missing profile.
        val userInitial = profile?.let { initialOf(it.fullName, it.email).takeIf { s -> s.isNotEmpty() } }

        if (isStaff) {
            // The third element of the review-queue result is taken as its total count.
            reviewQueue = runCatching { jobsApi.listReviewQueue().third.toInt() }.getOrDefault(0)
            pendingMembers = runCatching { memberApi.pendingMemberCount() }.getOrDefault(0)
            staffClosed = runCatching { jobsApi.listJobs(statuses = listOf("closed")).total }.getOrDefault(0L)
            totalPoints = runCatching { jobsApi.pointSummary() }.getOrDefault(0L)
        }

        // Long totals are narrowed with toInt, which wraps for values beyond Int.MAX_VALUE.
        return DashboardSnapshot(
            availableJobs = available.toInt(),
            myWorking = working.toInt(),
            myDone = done.toInt(),
            myPoints = points,
            unread = unread,
            reviewQueue = reviewQueue,
            pendingMembers = pendingMembers,
            staffClosed = staffClosed.toInt(),
            totalPoints = totalPoints,
            sosmedEmpty = sosmedEmpty,
            sosmedMissing = sosmedMissing,
            latestArticle = articlePage?.items?.firstOrNull(),
            articleTotal = articlePage?.total,
            userInitial = userInitial,
        )
    }
}
