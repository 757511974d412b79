package com.welsalor.kasab.feature.auth

/** Rute tujuan setelah login, atau tak ada tujuan. */
sealed interface LoginNav {
    /**
     * route is a route string, for example from routeForStatus.
     */
    data class Home(val route: String) : LoginNav
    /**
     * No navigation after login.
     */
    data object None : LoginNav
}
