/*
 * Builds the job detail screen from a navigation entry: arguments give the job id and staff flag,
 * a view model is made for that id, the access token decides the manage role, and remembered
 * callbacks route back, to the profile or to that job's reports.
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
import com.welsalor.kasab.feature.jobs.JobDetailScreen
import com.welsalor.kasab.feature.jobs.JobDetailViewModel
import com.welsalor.kasab.feature.jobs.JobsApi

@Composable
fun AnimatedContentScope.JobDetailDestination(
    entry: NavBackStackEntry,
    jobsApi: JobsApi,
    graph: AppGraph,
    nav: NavHostController,
) {
    val jobId = entry.arguments?.getString("jobId").orEmpty()
    // The factory runs only when the store has no such view model yet, so later recompositions
    // keep the first one and its job id.
    val jobDetailVm = viewModel<JobDetailViewModel>(
        factory = vmFactory { JobDetailViewModel(jobsApi, jobId) },
    )
    val staff = entry.arguments?.getBoolean("staff") ?: false
    val canManage = Roles.canManage(graph.client.accessToken)
    val onBreadcrumb = remember(nav) { { nav.popBackStack(); Unit } }
    val onProfile = remember(nav) { { nav.navigate("profile"); Unit } }
    val onReports = remember(nav, jobId) { { nav.navigate("job-reports/$jobId"); Unit } }
    JobDetailScreen(jobDetailVm, staff, canManage, onBreadcrumb, onProfile, onReports)
}
