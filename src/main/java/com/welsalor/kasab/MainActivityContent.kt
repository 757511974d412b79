/*
 * Builds the app's Compose root: a full-screen surface holding a boot gate, the navigation graph
 * and a feedback snackbar. Content first starts the feedback collector, then runs bootCheck each
 * time bootAttempt changes, and shows a loading or retry view while booted is false. Only after
 * boot does it create the logout action, register the session-expired hook on AppGraph, build the
 * NavHost and start routing deep links queued on the activity. Logout and session expiry both
 * launch their cleanup on the IO dispatcher from the composition's own scope.
 */
package com.welsalor.kasab

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.location.RegionRepository
import com.welsalor.kasab.core.network.SessionManager
import com.welsalor.kasab.core.network.TokenStore
import com.welsalor.kasab.core.push.PushRegistrar
import com.welsalor.kasab.feature.admin.AdminApi
import com.welsalor.kasab.feature.auth.AuthApi
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.feature.onboarding.ProfileDraftStore
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.appBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Konten Compose [MainActivity].
 * Pembungkus luar: permukaan layar penuh berwarna latar aplikasi, lalu konten utama di dalamnya.
 */
@Suppress("S107") // MainActivityContent merakit navigasi + antrean deep link (banyak dependency)
internal class MainActivityContent(
    private val activity: MainActivity,
    private val sessions: SessionManager,
    private val store: TokenStore,
    private val memberApi: MemberApi,
    private val pushRegistrar: PushRegistrar,
    private val authApi: AuthApi,
    private val draftStore: ProfileDraftStore,
    private val graph: AppGraph,
    private val regionRepo: RegionRepository,
    private val jobsApi: JobsApi,
    private val adminApi: AdminApi,
) {
    /**
     * Root composable: the Surface paints appBackground across the whole screen behind every state
     * Content renders, including the boot loading and error views.
     */
    @Composable
    fun invoke() {
        Surface(modifier = Modifier.fillMaxSize(), color = appBackground) {
            Content()
        }
    }

    @Composable
    fun Content() {
        val nav = rememberNavController()
        val scope = rememberCoroutineScope()
        // One remembered host is shared by the feedback collector, which posts messages to it, and
        // the SnackbarHost below, which displays them.
        val snackbarHost = remember { SnackbarHostState() }
        val haptic = LocalHapticFeedback.current
        // Bedakan umpan positif/negatif.
        val feedbackOk = remember { mutableStateOf(true) }
        // Pesan umpan balik disertai getar (haptic).
        LaunchedEffect(Unit) {
            // Keyed on Unit, so it starts once when Content enters composition and keeps running
            // across recompositions. feedbackOk is the same state FeedbackSnackbar reads later to
            // choose its style.
            feedbackEffect(haptic, snackbarHost, feedbackOk)
        }

        // Survive configuration change (rotasi): tanpa rememberSaveable, boot ulang lagi + nav reset.
        val booted = rememberSaveable { mutableStateOf(false) }
        // Error memuat sesi: beri tombol coba-lagi alih-alih auto-retry → loop bila backend mati.
        val bootError = rememberSaveable { mutableStateOf(false) }
        // Retry counter. It is the key of the boot effect, so each increment (0 to 1, 1 to 2, and
        // so on) cancels any running boot check and starts a new one. It is saveable, so rotation
        // does not count as another attempt.
        val bootAttempt = rememberSaveable { mutableIntStateOf(0) }
        // Null until set. It is passed to bootCheck and to navigationEffect, and it is saved
        // across configuration changes together with booted.
        val startDest = rememberSaveable { mutableStateOf<String?>(null) }
        // Rute deep-link yang diantrekan, diarahkan setelah boot.
        val open = activity.pendingOpen.collectAsState()
        // Each new value emitted by these activity flows recomposes Content and changes a key of
        // the routing effect at the end, which re-runs it.
        val openJobId = activity.pendingJobId.collectAsState()
        val openArticleId = activity.pendingArticleId.collectAsState()

        // Boot dijalankan ulang setiap kali bootAttempt naik.
        LaunchedEffect(bootAttempt.intValue) {
            // booted, bootError and startDest are passed as mutable states, so bootCheck reports
            // its result by writing into them instead of returning a value.
            activity.bootCheck(pushRegistrar, booted, bootError, sessions, store, memberApi, startDest)
        }
        // Layar muat atau error + tombol coba-lagi.
        if (!booted.value) {
            // The retry button only bumps bootAttempt; the re-run of bootCheck comes from the
            // effect key changing.
            if (bootError.value) BootError { bootAttempt.intValue = bootAttempt.intValue + 1 }
            else BootLoading()
            // This early return means nothing below is composed before boot: the logout lambda,
            // the session hook, the NavHost and the deep-link effect. Queued links therefore wait
            // until booted is true.
            return
        }

        // Keluar dari layar profil.
        val doLogout: () -> Unit = remember(scope, pushRegistrar, authApi, draftStore, graph, activity, nav) {
            {
                // Runs on IO because LogoutJob makes network and storage calls; it switches to
                // Main itself before navigating. The scope comes from rememberCoroutineScope, so
                // leaving composition cancels an unfinished logout.
                scope.launch(Dispatchers.IO) {
                    LogoutJob(pushRegistrar, authApi, draftStore, graph, activity, nav).run()
                }
            }
        }

        // Hook global: sesi kedaluwarsa → bersihkan sesi dan arahkan ulang.
        DisposableEffect(graph) {
            // Assignment replaces any earlier callback, so AppGraph holds at most one handler at a
            // time. This one captures this composition's scope and nav.
            graph.onSessionExpired = {
                scope.launch(Dispatchers.IO) {
                    activity.logoutCleanup(pushRegistrar, draftStore, graph, nav)
                }
            }
            // When graph changes or Content leaves composition, dispose sets the hook to null, so
            // AppGraph stops holding a lambda that captures a cancelled scope and a stale nav
            // controller.
            SessionExpiredDisposer(graph)
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The start destination is always "login". The destination chosen during boot is
            // stored in startDest and handed to navigationEffect instead.
            NavHost(navController = nav, startDestination = "login") {
                composable("login") { LoginRoute(it, authApi, pushRegistrar, nav) }
                composable("onboarding") {
                    with(OnboardingDestination(memberApi, regionRepo, draftStore, nav)) { invoke(it) }
                }
                composable("status") { StatusRoute(memberApi, nav) }
                composable("home") { DashboardDestination(jobsApi, memberApi, graph, nav).invoke(this, it) }
                composable("articles") { ArticlesDestination(graph, nav).invoke(this, it) }
                // If articleId is absent, the screen receives the default empty string rather than
                // failing to resolve the route.
                composable(
                    "article/{articleId}",
                    arguments = listOf(navArgument("articleId") { type = NavType.StringType; defaultValue = "" }),
                ) { ArticleScreen(it, graph, nav) }
                // The same form composable serves both creating an article (no id) and editing one
                // (the article-ubah route, which carries articleId).
                composable("article-baru") { ArticleFormComposable(graph, nav).invoke(this, it) }
                composable(
                    "article-ubah/{articleId}",
                    arguments = listOf(navArgument("articleId") { type = NavType.StringType; defaultValue = "" }),
                ) { ArticleFormComposable(graph, nav).invoke(this, it) }
                // Portal job: [tab] = indeks tab awal.
                composable(
                    "jobs?tab={tab}",
                    arguments = listOf(navArgument("tab") { type = NavType.IntType; defaultValue = 0 }),
                ) { HomeComposable(jobsApi, nav, graph).invoke(this, it) }
                // Portal staf.
                composable(
                    "staff-jobs?tab={tab}",
                    arguments = listOf(navArgument("tab") { type = NavType.IntType; defaultValue = 0 }),
                ) { StaffJobsComposable(jobsApi, graph, nav).invoke(this, it) }
                composable("job-baru") { JobBaruComposable(jobsApi, graph, nav).invoke(this, it) }
                // Profile is the only destination given doLogout, so the remembered logout lambda
                // is reachable only from this screen.
                composable("profile") { ProfileComposable(memberApi, graph, nav, doLogout = doLogout).invoke(this, it) }
                composable("sosmed") { with(SosmedDestination(memberApi, graph, nav)) { invoke(it) } }
                // Pusat notifikasi.
                composable("notifikasi") { with(NotifikasiDestination(graph, nav)) { invoke(it) } }
                // [staff] (default=false): job dibuka dalam mode staf.
                composable(
                    "job/{jobId}?staff={staff}",
                    arguments = listOf(navArgument("jobId") { type = NavType.StringType; defaultValue = "" },
                        navArgument("staff") { type = NavType.BoolType; defaultValue = false }),
                ) { JobDetailDestination(it, jobsApi, graph, nav) }
                composable(
                    "job-reports/{jobId}",
                    arguments = listOf(navArgument("jobId") { type = NavType.StringType; defaultValue = "" }),
                ) { JobReportsDestination(it, jobsApi, graph, nav) }
                composable("review") { ReviewDestination(it, jobsApi, graph, nav) }
                // Riwayat poin.
                composable("points") { PointsScreenRoute(jobsApi, graph, nav) }
                // Opens the member directory with no filters. The memberdir route below carries
                // filters in its query, using -1 for an unset age, 0 for regionLevel and an empty
                // string for the text filters.
                composable("admin") { MemberDirectoryRoute(graph, adminApi, nav) }
                // Direktori member, filter dibawa lewat query.
                composable(
                    "memberdir?gender={gender}&ageFrom={ageFrom}&ageTo={ageTo}" +
                        "&platformId={platformId}&occupationId={occupationId}" +
                        "&regionId={regionId}&regionLevel={regionLevel}&regionName={regionName}",
                    arguments = listOf(
                        navArgument("gender") { type = NavType.StringType; defaultValue = "" },
                        navArgument("ageFrom") { type = NavType.IntType; defaultValue = -1 },
                        navArgument("ageTo") { type = NavType.IntType; defaultValue = -1 },
                        navArgument("platformId") { type = NavType.StringType; defaultValue = "" },
                        navArgument("occupationId") { type = NavType.StringType; defaultValue = "" },
                        navArgument("regionId") { type = NavType.StringType; defaultValue = "" },
                        navArgument("regionLevel") { type = NavType.IntType; defaultValue = 0 },
                        navArgument("regionName") { type = NavType.StringType; defaultValue = "" },
                    ),
                ) { FilteredMemberDirectoryRoute(graph, adminApi, nav).invoke(this, it) }
                composable("statistik") { StatisticsRoute(graph, nav).invoke(this, it) }
                // No argument list is declared, so userId is passed as Navigation's default string
                // argument.
                composable("member/{userId}") { MemberDetailRoute(graph, nav).invoke(this, it) }
                // Manajemen klien.
                composable("klien") { ClientsRoute(graph, nav).invoke(this, it) }
            }
            // Snackbar umpan balik, gaya mengikuti feedbackOk.
            SnackbarHost(
                hostState = snackbarHost,
                modifier = Modifier.align(Alignment.BottomCenter).padding(Spacing.lg),
            ) { data -> FeedbackSnackbar(data, feedbackOk) }
        }

        // Arahkan deep link yang diantrekan (rute, job, atau artikel) setelah boot.
        LaunchedEffect(booted.value, startDest.value, open.value, openJobId.value, openArticleId.value) {
            // This effect is below the early return and is keyed on booted, so it only starts
            // after boot. It restarts whenever startDest or any pending link value changes, for
            // example when a new job id arrives while the app is already open.
            navigationEffect(nav, activity, open, openJobId, openArticleId, startDest, booted)
        }
    }
}
