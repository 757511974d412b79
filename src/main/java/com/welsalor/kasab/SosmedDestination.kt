/*
 * Builds the social media route: a SosmedViewModel gets a repository over the member API and the
 * graph's cache store, plus a lambda giving the role subject of the client's access token.
 * SosmedScreen receives the model and a back action.
 */
package com.welsalor.kasab

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.feature.sosmed.ApiSosmedRepository
import com.welsalor.kasab.feature.sosmed.SosmedScreen
import com.welsalor.kasab.feature.sosmed.SosmedViewModel

// Layar sosmed; tombol kembali memanggil popBackStack.
class SosmedDestination(
    private val memberApi: MemberApi,
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val sosmedVm = viewModel<SosmedViewModel>(
            factory = vmFactory {
                SosmedViewModel(
                    ApiSosmedRepository(memberApi, graph.cacheStore),
                    { Roles.subject(graph.client.accessToken) })
            }
        )
        SosmedScreen(sosmedVm) { nav.popBackStack() }
    }
}
