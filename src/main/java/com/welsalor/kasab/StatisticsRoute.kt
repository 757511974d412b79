/*
 * Shows StatisticsScreen backed by a StatisticsViewModel from vmFactory, and turns a tapped
 * statistic into navigation to the filtered member directory, with the filter encoded as a query
 * string. The view model gets the user id as a lambda over the access token.
 */
package com.welsalor.kasab

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.statistics.StatisticsScreen
import com.welsalor.kasab.feature.statistics.StatisticsViewModel

class StatisticsRoute(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val vm: StatisticsViewModel = viewModel(factory = vmFactory {
            StatisticsViewModel(
                graph.statisticsApi,
                userId = { Roles.subject(graph.client.accessToken) }
            )
        })
        StatisticsScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onProfile = { nav.navigate("profile") },
            // Opens the member directory filtered by the given args.
            onOpenMember = { args ->
                val query =
                    "gender=" + Uri.encode(args.gender) + "&ageFrom=" + args.ageFrom +
                        "&ageTo=" + args.ageTo + "&platformId=" + Uri.encode(args.platformId) +
                        "&occupationId=" + Uri.encode(args.occupationId) + "&regionId=" + Uri.encode(args.regionId) +
                        "&regionLevel=" + args.regionLevel + "&regionName=" + Uri.encode(args.regionName)
                nav.navigate("memberdir?" + query)
            },
        )
    }
}
