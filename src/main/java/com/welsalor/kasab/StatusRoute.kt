/*
 * Shows the status screen with a view model over the member API and one continue callback that
 * leads to home.
 */
package com.welsalor.kasab

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.feature.onboarding.StatusScreen
import com.welsalor.kasab.feature.onboarding.StatusViewModel

/** Route wrapper for the status screen; continuing replaces the status entry with home. */
@Composable
fun StatusRoute(
    memberApi: MemberApi,
    nav: NavHostController,
) {
    val vm: StatusViewModel = viewModel(factory = vmFactory { StatusViewModel(memberApi) })
    StatusScreen(
        vm,
        {
            nav.navigate("home") {
                // Popping up to and including status means pressing back from home will not return
                // to this screen.
                popUpTo("status") { inclusive = true }
            }
        },
    )
}
