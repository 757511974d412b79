/*
 * Wires the home route to the job list screen: it reads the starting tab from the back-stack
 * entry, gets or creates a jobs view model, and passes navigation callbacks for opening a job, the
 * profile or notifications.
 */
package com.welsalor.kasab

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.home.HomeScreen
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.jobs.JobsViewModel

/** The job list / home screen. */
internal class HomeComposable(
    private val jobsApi: JobsApi,
    private val nav: NavHostController,
    private val graph: AppGraph,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Bundle.getInt already gives 0 for a missing key, and the elvis covers a null bundle, so
        // tab 0 is the fallback either way.
        val initialTab = entry.arguments?.getInt("tab") ?: 0
        // The factory lambda is remembered per jobsApi, and viewModel() reuses the entry's
        // existing instance, so recomposition does not build a new view model.
        val jobsVm: JobsViewModel = viewModel(
            factory = vmFactory(remember(jobsApi) { { JobsViewModel(jobsApi) } }),
        )
        // The staff flag is recomputed from the current access token on each recomposition rather
        // than being stored in the view model.
        HomeScreen(
            vm = jobsVm,
            initialTab = initialTab,
            onOpenJob = remember(nav) { { id -> nav.navigate("job/$id") } },
            onBack = remember(nav) { { nav.popBackStack(); Unit } },
            onOpenProfile = remember(nav) { { nav.navigate("profile") } },
            onOpenNotifications = remember(nav) { { nav.navigate("notifikasi") } },
            isStaff = Roles.isStaff(graph.client.accessToken),
        )
    }
}
