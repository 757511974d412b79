/*
 * Shows one member's details, chosen by the userId argument of the back stack entry. A
 * MemberDetailViewModel is built from the member, user-admin and region services plus the current
 * access token. Back and profile callbacks are then handed to MemberDetailScreen.
 */
package com.welsalor.kasab

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.feature.member.MemberDetailScreen
import com.welsalor.kasab.feature.member.MemberDetailViewModel

internal class MemberDetailRoute(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument bundle or userId becomes an empty string rather than null.
        val userId = entry.arguments?.getString("userId").orEmpty()
        // The token is read when the view model is first created, not on later recompositions.
        val memberCreator = remember(graph, userId) {
            { MemberDetailViewModel(graph.memberApi, graph.userAdminApi, graph.regionRepo, userId, graph.client.accessToken) }
        }
        val vm: MemberDetailViewModel = viewModel(factory = vmFactory(memberCreator))
        val onBackMember = remember(nav) { { nav.popBackStack(); Unit } }
        val onProfileFromMember = remember(nav) { { nav.navigate("profile"); Unit } }
        MemberDetailScreen(vm, onBackMember, onProfileFromMember)
    }
}
