/*
 * Hosts the staff job list destination. It reads the starting tab from the back-stack entry,
 * obtains a StaffJobsViewModel from the jobs and staff APIs, and decides from the client's access
 * token whether job creation is offered. StaffJobsScreen then drives navigation through routes
 * pushed onto the shared NavHostController.
 */
package com.welsalor.kasab

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.staff.StaffJobsScreen
import com.welsalor.kasab.feature.staff.StaffJobsViewModel

class StaffJobsComposable(
    private val jobsApi: JobsApi,
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Bundle.getInt yields 0 for a missing key, so the elvis fallback matters only when the
        // entry has no arguments Bundle at all.
        val initialTab = entry.arguments?.getInt("tab") ?: 0
        val staffJobsVm: StaffJobsViewModel =
            viewModel(
                factory = vmFactory { StaffJobsViewModel(jobsApi, graph.staffApi) },
            )
        // Recomputed from graph.client.accessToken on each recomposition, not cached in the view
        // model.
        val canManage = Roles.canManage(graph.client.accessToken)
        StaffJobsScreen(
            vm = staffJobsVm,
            initialTab = initialTab,
            canCreateJob = canManage,
            onOpenJob = { jobId -> nav.navigate("job/$jobId?staff=true") },
            onCreate = { nav.navigate("job-baru") },
            onBack = { nav.popBackStack() },
            onProfile = { nav.navigate("profile") },
        )
    }
}
