/*
 * Hosts the profile destination. It obtains a ProfileViewModel wired to the member API plus the
 * graph's region repository and auth API, and gives ProfileScreen callbacks that push or pop
 * routes on the shared NavHostController. Logout is handed to the caller-supplied doLogout lambda,
 * so this class does no session or navigation work for it.
 */
package com.welsalor.kasab

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.feature.profile.ProfileScreen
import com.welsalor.kasab.feature.profile.ProfileViewModel

class ProfileComposable(
    private val memberApi: MemberApi,
    private val graph: AppGraph,
    private val nav: NavHostController,
    private val doLogout: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The factory is consulted only when the store holds no ProfileViewModel yet; later
        // recompositions reuse the existing instance.
        val profileVm: ProfileViewModel =
            viewModel(
                factory =
                    vmFactory {
                        ProfileViewModel(memberApi, graph.regionRepo, graph.authApi)
                    },
            )
        ProfileScreen(
            vm = profileVm,
            onBack = { nav.popBackStack() },
            onSosmed = { nav.navigate("sosmed") },
            onLogout = { doLogout() },
        )
    }
}
