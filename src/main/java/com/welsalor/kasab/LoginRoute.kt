/*
 * Shows the login screen and turns the login ViewModel's navigation state into a move away from
 * login. The ViewModel is built with the auth API and push registrar, and its nav state is
 * collected as Compose state.
 */
package com.welsalor.kasab

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welsalor.kasab.core.push.PushRegistrar
import com.welsalor.kasab.feature.auth.AuthApi
import com.welsalor.kasab.feature.auth.LoginNav
import com.welsalor.kasab.feature.auth.LoginScreen
import com.welsalor.kasab.feature.auth.LoginViewModel

/**
 * Login destination. When the ViewModel emits [LoginNav.Home], navigate to its
 * route and pop `login` off the back stack.
 */
@Composable
fun AnimatedContentScope.LoginRoute(
    entry: NavBackStackEntry,
    authApi: AuthApi,
    pushRegistrar: PushRegistrar,
    nav: NavHostController,
) {
    val loginVm: LoginViewModel = viewModel(factory = vmFactory { LoginViewModel(authApi, pushRegistrar) })
    val navEvent by loginVm.nav.collectAsState()
    // Keyed on the nav value, so this reruns only when it changes; a Home event with a null route
    // does nothing, and removing login inclusively keeps Back from returning to it.
    LaunchedEffect(navEvent) {
        (navEvent as? LoginNav.Home)?.route?.let { dest ->
            nav.navigate(dest) { popUpTo("login") { inclusive = true } }
        }
    }
    LoginScreen(loginVm)
}
