/*
 * Turns the arguments of a member-directory navigation entry into a MemberFilterArgs and hands
 * them to a MemberDirectoryViewModel built through vmFactory. It then shows MemberDirectoryScreen
 * with role flags read from the current access token, and maps back, profile and member taps to
 * NavHostController calls.
 */
package com.welsalor.kasab

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.admin.AdminApi
import com.welsalor.kasab.feature.member.MemberDirectoryScreen
import com.welsalor.kasab.feature.member.MemberDirectoryViewModel
import com.welsalor.kasab.feature.member.MemberFilterArgs

class FilteredMemberDirectoryRoute(
    private val graph: AppGraph,
    private val adminApi: AdminApi,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Status is fixed to "active" here; every other filter comes from the entry. The -1 and 0
        // fallbacks apply only when the entry has no arguments bundle at all. A key missing from
        // an existing bundle gives getInt's own 0, or getString's null, which becomes "".
        val args = MemberFilterArgs(
            status = "active",
            gender = entry.arguments?.getString("gender") ?: "",
            ageFrom = entry.arguments?.getInt("ageFrom") ?: -1,
            ageTo = entry.arguments?.getInt("ageTo") ?: -1,
            platformId = entry.arguments?.getString("platformId") ?: "",
            occupationId = entry.arguments?.getString("occupationId") ?: "",
            regionId = entry.arguments?.getString("regionId") ?: "",
            regionLevel = entry.arguments?.getInt("regionLevel") ?: 0,
            regionName = entry.arguments?.getString("regionName") ?: "",
        )
        // viewModel returns the instance already stored for this entry, so the initial filters only
        // seed its first creation.
        val vm: MemberDirectoryViewModel = viewModel(factory = vmFactory {
            MemberDirectoryViewModel(
                graph.staffApi,
                adminApi,
                graph.memberApi,
                graph.regionRepo,
                initial = args,
            )
        })
        // Both role flags are recomputed from graph.client.accessToken only when this composable
        // runs again, not when the token alone changes. Opening a member navigates to "member/"
        // followed by its userId.
        MemberDirectoryScreen(
            vm = vm,
            canApprove = Roles.canApproveMembers(graph.client.accessToken),
            canManage = Roles.canManage(graph.client.accessToken),
            onBack = { nav.popBackStack() },
            onProfile = { nav.navigate("profile") },
            onOpenMember = { userId -> nav.navigate("member/" + userId) },
        )
    }
}
