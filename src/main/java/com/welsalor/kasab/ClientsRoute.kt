/*
 * Shows the clients list for a navigation destination. A ClientsViewModel is built through
 * vmFactory from the graph's staff API and region repository. The manage-staff flag comes from the
 * current access token. Back and profile navigation callbacks are then passed to ClientsScreen
 * together with the view model.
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
import com.welsalor.kasab.feature.clients.ClientsScreen
import com.welsalor.kasab.feature.clients.ClientsViewModel

internal class ClientsRoute(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The creator is remembered per graph, so recompositions pass the same lambda to
        // vmFactory, and viewModel uses the factory only when no ClientsViewModel exists yet for
        // this owner.
        val clientsCreator = remember(graph) {
            { ClientsViewModel(graph.staffApi, graph.regionRepo) }
        }
        val vm: ClientsViewModel = viewModel(factory = vmFactory(clientsCreator))
        val canManageStaff = Roles.canManage(graph.client.accessToken)
        // The trailing Unit turns popBackStack's Boolean result into a plain () -> Unit callback.
        val onBackFromClients = remember(nav) { { nav.popBackStack(); Unit } }
        val onProfileFromClients = remember(nav) { { nav.navigate("profile"); Unit } }
        ClientsScreen(vm, canManageStaff, onBackFromClients,
            onProfileFromClients)
    }
}
