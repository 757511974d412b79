/*
 * Builds the review screen, which needs no route arguments: a ReviewViewModel is created over the
 * jobs API, the manage role is read from the current access token, and remembered callbacks go
 * back, open the profile, or open the new-job route.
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
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.review.ReviewScreen
import com.welsalor.kasab.feature.review.ReviewViewModel

@Composable
fun AnimatedContentScope.ReviewDestination(
    entry: NavBackStackEntry,
    jobsApi: JobsApi,
    graph: AppGraph,
    nav: NavHostController,
) {
    val reviewVm = viewModel<ReviewViewModel>(
        factory = vmFactory { ReviewViewModel(jobsApi) },
    )
    // Not remembered, so the role is rechecked against the token on every recomposition.
    val canManage = Roles.canManage(graph.client.accessToken)
    val onBreadcrumb = remember(nav) { { nav.popBackStack(); Unit } }
    val onProfile = remember(nav) { { nav.navigate("profile"); Unit } }
    val onNewJob = remember(nav) { { nav.navigate("job-baru"); Unit } }
    ReviewScreen(reviewVm, canManage, onBreadcrumb, onProfile, onNewJob)
}
