/*
 * Shows the dashboard inside navigation. It builds a DashboardViewModel over an
 * ApiDashboardRepository, made from the injected jobs and member APIs plus the graph's
 * notification, article, cache and sync services. Each dashboard action then becomes a route
 * string on the NavHostController. All role data comes from the client's current access token
 * through Roles.
 */
package com.welsalor.kasab

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.dashboard.ApiDashboardRepository
import com.welsalor.kasab.feature.dashboard.DashboardScreen
import com.welsalor.kasab.feature.dashboard.DashboardViewModel
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.onboarding.MemberApi

class DashboardDestination(
    private val jobsApi: JobsApi,
    private val memberApi: MemberApi,
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val dashVm: DashboardViewModel = viewModel(
            factory = vmFactory {
                // userId is a lambda, so it reads the token each time it is called. isStaff is
                // read once, when the factory creates the model.
                DashboardViewModel(
                    repository = ApiDashboardRepository(jobsApi, memberApi, graph.notificationApi, graph.articlesApi, graph.cacheStore, graph.syncGate),
                    userId = { Roles.subject(graph.client.accessToken) },
                    isStaff = Roles.isStaff(graph.client.accessToken),
                )
            },
        )
        // staffLabel and canWriteArticles are recomputed on every recomposition. Route arguments
        // are interpolated directly, e.g. onOpenJobs("open") navigates to jobs?tab=open.
        DashboardScreen(
            vm = dashVm,
            staffLabel = Roles.staffLabel(graph.client.accessToken),
            canWriteArticles = Roles.canManage(graph.client.accessToken),
            onOpenProfile = { nav.navigate("profile") },
            onOpenJobs = { status -> nav.navigate("jobs?tab=$status") },
            onOpenStaffJobs = { bucket -> nav.navigate("staff-jobs?tab=$bucket") },
            onOpenPoints = { nav.navigate("points") },
            onOpenSosmed = { nav.navigate("sosmed") },
            onOpenNotifications = { nav.navigate("notifikasi") },
            onOpenMembers = { nav.navigate("admin") },
            onOpenClients = { nav.navigate("klien") },
            onOpenReviews = { nav.navigate("review") },
            onOpenArticles = { nav.navigate("articles") },
            onOpenArticle = { id -> nav.navigate("article/$id") },
            onCreateArticle = { nav.navigate("article-baru") },
            onOpenStatistics = { nav.navigate("statistik") },
        )
    }
}
