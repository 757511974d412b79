/*
 * Resource names passed to SyncGate.stamp and the version helpers. Each must match the server's
 * name, and each is also the default cache key for stored version stamps.
 */
package com.welsalor.kasab.core.cache

/**
 * Resource keys used by `membership.v1.SyncService/GetSyncInfo`.
 */
object SyncResource {
    const val POINT_LEDGER = "point_ledger"
    const val STATISTICS = "statistics"
    const val NOTIFICATIONS = "notifications"
    const val CLIENTS = "clients"
    const val PROFILE = "profile"
    const val DASHBOARD = "dashboard"
    const val MASTER = "master"
    const val ARTICLES = "articles"
    const val JOBS = "jobs"
    const val REGIONS = "regions"
    const val ASSIGNMENTS = "assignments"
}
