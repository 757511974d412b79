/*
 * Builds every shared service once, in declaration order, and hands them out through a
 * process-wide singleton. The token store, connection client and session manager feed every API
 * client, and the cache store and sync gate go to the APIs that cache locally. The init block
 * routes the session manager's unauthorized signal to whatever onSessionExpired holds at that
 * moment.
 */
package com.welsalor.kasab.core

import android.content.Context
import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.SyncGate
import com.welsalor.kasab.core.location.KasabDb
import com.welsalor.kasab.core.location.RegionRepository
import com.welsalor.kasab.core.network.ApiConfig
import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.DeviceId
import com.welsalor.kasab.core.network.NotificationApi
import com.welsalor.kasab.core.network.SessionManager
import com.welsalor.kasab.core.network.TokenStore
import com.welsalor.kasab.core.push.PushRegistrar
import com.welsalor.kasab.core.push.PushTokenStore
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.admin.AdminApi
import com.welsalor.kasab.feature.admin.UserAdminApi
import com.welsalor.kasab.feature.articles.ArticlesApi
import com.welsalor.kasab.feature.auth.AuthApi
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.feature.onboarding.ProfileDraftStore
import com.welsalor.kasab.feature.staff.StaffApi
import com.welsalor.kasab.feature.statistics.StatisticsApi
import kotlinx.coroutines.CoroutineScope

/**
 * Minimal manual dependency graph (no DI framework). Created once per process and
 * shared by every screen.
 */
class AppGraph private constructor(context: Context) {

    /** Outlives any screen; runs background work on the IO dispatcher. */
    val applicationScope: CoroutineScope =
        kotlinx.coroutines.CoroutineScope(
            kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO,
        )

    /**
     * Kotlin runs these initializers top to bottom, so each property may only use those declared
     * above it, and reordering them can hand a constructor an uninitialized value.
     */
    val store = TokenStore(context)
    val client = ConnectClient()
    val deviceId = DeviceId(store)
    val sessions = SessionManager(client, store, deviceId)
    val authApi = AuthApi(client, sessions)

    // Local cache.
    val db = KasabDb.get(context)
    /**
     * regionRepo below takes its regions() DAO from this same db instance.
     */
    val cacheStore = CacheStore(db)
    val syncGate = SyncGate(client, sessions)

    // API clients — share the SessionManager.
    val memberApi = MemberApi(client, sessions, cacheStore, syncGate)
    /**
     * The lambda reads client.accessToken each time it is invoked, so the subject follows whatever
     * token the client holds then, not the one at construction; the lambdas passed to the later
     * APIs work the same way.
     */
    val adminApi = AdminApi(client, sessions, cacheStore) { Roles.subject(client.accessToken) }
    val userAdminApi = UserAdminApi(client, sessions)
    val jobsApi = JobsApi(client, sessions, cacheStore, syncGate) { Roles.subject(client.accessToken) }
    /**
     * This takes jobsApi, so it must stay below the jobsApi line.
     */
    val articlesApi = ArticlesApi(client, sessions, jobsApi, cacheStore, syncGate) { Roles.subject(client.accessToken) }
    val staffApi = StaffApi(client, sessions, cacheStore, syncGate) { Roles.subject(client.accessToken) }
    val statisticsApi = StatisticsApi(client, sessions, cacheStore, syncGate)
    val notificationApi = NotificationApi(client, sessions, cacheStore, syncGate) { Roles.subject(client.accessToken) }
    val pushTokenStore = PushTokenStore(context)
    val pushRegistrar = PushRegistrar(notificationApi, sessions, pushTokenStore, applicationScope, ApiConfig.APP_VERSION)

    // Region repository: member API + local cache.
    val regionRepo = RegionRepository(memberApi, db.regions(), cacheStore, syncGate)

    /** Invoked when the session manager reports an unauthorized session. */
    @Volatile var onSessionExpired: (() -> Unit)? = null

    // Draft persistence for the onboarding form.
    val draftStore = ProfileDraftStore(context)

    init {
        // The lambda looks up onSessionExpired on each call, so a handler assigned later still
        // takes effect, and while it is null the signal is dropped.
        sessions.onUnauthorized = { onSessionExpired?.invoke() }
    }

    companion object {
        @Volatile
        private var instance: AppGraph? = null

        /** Double-checked locking; the graph holds the application context. */
        fun get(context: Context): AppGraph =
            instance ?: synchronized(this) {
                // The second check inside the lock catches a graph that another thread built after
                // this thread's unlocked read. Using applicationContext keeps the singleton from
                // referencing a shorter-lived context that was passed in.
                instance ?: AppGraph(context.applicationContext).also { instance = it }
            }
    }
}
