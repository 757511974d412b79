/*
 * Connects the member directory screen to navigation: it gets a view model wired to services from
 * the app graph and the admin API, reads two permission flags from the current access token, and
 * passes callbacks for going back, opening the profile and opening a member.
 */
package com.welsalor.kasab

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.admin.AdminApi
import com.welsalor.kasab.feature.member.MemberDirectoryScreen
import com.welsalor.kasab.feature.member.MemberDirectoryViewModel

/**
 * Route wrapper for the member directory.
 */
@Composable
fun MemberDirectoryRoute(
    graph: AppGraph,
    adminApi: AdminApi,
    nav: NavHostController,
) {
    val vm: MemberDirectoryViewModel = viewModel(
        factory = vmFactory {
            MemberDirectoryViewModel(
                graph.staffApi,
                adminApi,
                graph.memberApi,
                graph.regionRepo,
            )
        }
    )
    // Both flags are re-read from the token on each recomposition instead of being kept in the
    // view model.
    val canApproveMembers = Roles.canApproveMembers(graph.client.accessToken)
    val canManage = Roles.canManage(graph.client.accessToken)

    MemberDirectoryScreen(
        vm,
        canApproveMembers,
        canManage,
        { nav.popBackStack() },
        { nav.navigate("profile") },
        { userId: String -> nav.navigate("member/$userId") },
    )
}
