/*
 * Hosts the new-job screen as a navigation destination. It obtains a JobBaruViewModel built from
 * the injected jobs API and the graph's staff, member and region dependencies, then renders
 * JobBaruScreen. Its callbacks drive the shared NavHostController.
 */
package com.welsalor.kasab

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.staff.JobBaruScreen
import com.welsalor.kasab.feature.staff.JobBaruViewModel

class JobBaruComposable(
    private val jobsApi: JobsApi,
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // viewModel keeps one instance per owner, so this factory lambda runs only when no
        // JobBaruViewModel exists yet, not on every recomposition.
        val baruVm: JobBaruViewModel =
            viewModel(
                factory =
                    vmFactory {
                        JobBaruViewModel(jobsApi, graph.staffApi, graph.memberApi, graph.regionRepo)
                    },
            )
        // Back and a saved job both pop this destination, returning to whatever screen pushed it.
        JobBaruScreen(
            vm = baruVm,
            onBack = { nav.popBackStack() },
            onProfile = { nav.navigate("profile") },
            onJobSaved = { nav.popBackStack() },
        )
    }
}
