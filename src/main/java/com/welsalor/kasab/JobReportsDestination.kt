/*
 * Builds the reports screen for one job: the job id comes from the entry's arguments, a
 * JobReportsViewModel is created for it, the manage role is read from the current access token,
 * and remembered callbacks return to the previous entry or open the profile.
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
import com.welsalor.kasab.feature.jobs.JobReportsScreen
import com.welsalor.kasab.feature.jobs.JobReportsViewModel
import com.welsalor.kasab.feature.jobs.JobsApi

@Composable
fun AnimatedContentScope.JobReportsDestination(
    entry: NavBackStackEntry,
    jobsApi: JobsApi,
    graph: AppGraph,
    nav: NavHostController,
) {
    val jobId = entry.arguments?.getString("jobId").orEmpty()
    val reportsVm = viewModel<JobReportsViewModel>(
        factory = vmFactory { JobReportsViewModel(jobsApi, jobId) },
    )
    val canManage = Roles.canManage(graph.client.accessToken)
    // The trailing Unit makes the lambda return Unit, since popBackStack returns a Boolean.
    val onBreadcrumb = remember(nav) { { nav.popBackStack(); Unit } }
    val onProfile = remember(nav) { { nav.navigate("profile"); Unit } }
    JobReportsScreen(reportsVm, canManage, onBreadcrumb, onProfile)
}
