/*
 * Hosts the profile-completion route: it creates an OnboardingViewModel from the member API,
 * region repository and draft store, and shows LengkapiProfilScreen. It moves to the status route
 * either when the model's nav state becomes Status or when the screen calls its callback. Both
 * paths navigate the same way.
 */
package com.welsalor.kasab

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.location.RegionRepository
import com.welsalor.kasab.feature.onboarding.LengkapiProfilScreen
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.feature.onboarding.OnboardingNav
import com.welsalor.kasab.feature.onboarding.OnboardingViewModel
import com.welsalor.kasab.feature.onboarding.ProfileDraftStore

// Layar lengkapi profil. Saat nav menjadi Status, pindah ke "status" dan buang "onboarding"
// dari back stack.
class OnboardingDestination(
    private val memberApi: MemberApi,
    private val regionRepo: RegionRepository,
    private val draftStore: ProfileDraftStore,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val obVm: OnboardingViewModel =
            viewModel(
                factory = vmFactory { OnboardingViewModel(memberApi, regionRepo, draftStore) },
            )
        val obNav = obVm.nav.collectAsState()
        // Keyed on the nav value, the effect restarts only when that value changes, so
        // recompositions with the same value do not navigate again.
        LaunchedEffect(obNav.value) {
            if (obNav.value is OnboardingNav.Status) {
                // inclusive pops the onboarding entry itself as well as anything above it, so back
                // from status does not return here.
                navController.navigate("status") { popUpTo("onboarding") { inclusive = true } }
            }
        }
        LengkapiProfilScreen(
            obVm,
            {
                navController.navigate("status") { popUpTo("onboarding") { inclusive = true } }
            },
        )
    }
}
