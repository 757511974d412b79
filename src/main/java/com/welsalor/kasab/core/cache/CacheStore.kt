package com.welsalor.kasab.core.cache

import com.welsalor.kasab.core.location.KasabDb

/**
 * Groups the cache DAOs from KasabDb; purgeUser clears one user's rows, while purgeAll also clears
 * master data and every meta entry.
 */
class CacheStore(private val db: KasabDb) {

    val meta = db.cacheMeta()
    val master = db.masterCache()
    val dashboard = db.dashboardCache()
    val articles = db.articleCache()
    val jobs = db.jobCache()
    val assignments = db.assignmentCache()
    val notifications = db.notificationCache()
    val notificationState = db.notificationState()
    val profile = db.profileCache()
    val points = db.pointsCache()
    val statistics = db.statisticsCache()
    val clients = db.clientCache()
    val schedule = db.scheduleCache()
    val resourceVersions = db.resourceVersions()

    /**
     * User-scoped delta watermark for [resource]. It is cleared by [purgeUser]
     * and has no TTL. Returns null when nothing is stored yet or when the
     * lookup fails.
     */
    suspend fun syncVersion(userId: String, resource: String): String? =
        runCatching { resourceVersions.get(userId, resource) }.getOrNull()

    /**
     * An empty userId or a failed write stores nothing, leaving any earlier watermark in place.
     */
    suspend fun putSyncVersion(userId: String, resource: String, version: String) {
        if (userId.isEmpty()) return // Tanpa userId tidak ada yang disimpan.
        runCatching {
            resourceVersions.put(ResourceVersionEntity(userId, resource, version, CacheTtl.stamp()))
        }
    }

    // ---- Master data (TTL 30 hari) ----
    // Key master tanpa prefix user.
    suspend fun masterFresh(key: String, ttlMs: Long = CacheTtl.MASTER_MS): Boolean =
        CacheTtl.isFresh(meta.get(key)?.syncedAt ?: 0L, ttlMs)

    /**
     * With the default empty userId the entry is never removed by purgeUser, which returns early
     * for an empty id.
     */
    suspend fun markMaster(key: String, userId: String = "") {
        meta.put(CacheMetaEntity(key, userId, CacheTtl.stamp()))
    }

    suspend fun invalidateMaster(key: String) { meta.remove(key) }

    /** Hapus semua master data + penunjuk meta-nya. */
    suspend fun clearMaster() {
        master.clearAllMaster()
        // Only these three meta keys are removed, so masterFresh reads 0L for them afterwards;
        // master keys marked under other names keep their timestamps.
        meta.remove(KEY_PLATFORMS); meta.remove(KEY_OCCUPATIONS); meta.remove(KEY_JOB_CATEGORIES)
    }

    /** TTL-based pruning — jaga DB tidak membengkak. */
    suspend fun prune(userId: String) {
        // Prunes only these four tables; the other per-user caches are removed only by purgeUser
        // or purgeAll.
        jobs.prune(userId)
        notifications.prune(userId)
        points.pruneLedger(userId)
        clients.prune(userId)
    }

    /**
     * Hapus SEMUA cache milik [userId] + penunjuk meta-nya.
     * Data master (lihat [clearMaster]) tidak ikut dihapus.
     */
    suspend fun purgeUser(userId: String) {
        // Lewati userId kosong.
        if (userId.isEmpty()) return
        dashboard.delete(userId)
        articles.deleteForUser(userId)
        jobs.deleteForUser(userId)
        assignments.deleteForUser(userId)
        notifications.deleteForUser(userId)
        notificationState.delete(userId)
        profile.delete(userId)
        points.deleteLedger(userId)
        statistics.deleteForUser(userId)
        clients.deleteForUser(userId)
        schedule.deleteEvents(userId)
        schedule.deleteReminders(userId)
        // Versi delta watermark adalah state per-user.
        resourceVersions.deleteForUser(userId)
        meta.deleteForUser(userId)
    }

    /**
     * Hapus SELURUH cache perangkat: semua user, master data, dan penunjuk meta.
     */
    suspend fun purgeAll() {
        meta.clear()
        master.clearAllMaster()
        dashboard.clear()
        articles.clear()
        jobs.clear()
        assignments.clear()
        notifications.clear()
        notificationState.clear()
        profile.clear()
        points.clear()
        statistics.clear()
        clients.clear()
        schedule.clearEvents()
        schedule.clearReminders()
        resourceVersions.clear()
    }

    /**
     * These keys carry no user prefix, so every user shares the same master entries.
     */
    companion object {
        const val KEY_PLATFORMS = "master_platforms"
        const val KEY_OCCUPATIONS = "master_occupations"
        const val KEY_JOB_CATEGORIES = "master_job_categories"
    }
}
