/*
 * Connects the points screen to navigation, giving it a view model over the jobs API, a staff
 * flag, and callbacks for back and profile.
 */
package com.welsalor.kasab

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.jobs.PointsViewModel
import com.welsalor.kasab.feature.points.PointsScreen

/**
 * Route wrapper for the points screen.
 */
@Composable
fun PointsScreenRoute(
    jobsApi: JobsApi,
    graph: AppGraph,
    nav: NavHostController,
) {
    // The factory runs only when no PointsViewModel is stored yet, so the view model keeps the
    // staff flag it had at creation.
    val vm: PointsViewModel = viewModel(
        factory = vmFactory { PointsViewModel(jobsApi, Roles.isStaff(graph.client.accessToken)) }
    )
    val staff = Roles.isStaff(graph.client.accessToken)

    PointsScreen(
        vm,
        staff,
        { nav.popBackStack() },
        { nav.navigate("profile") },
    )
}
