@file:JvmName("AuthApiKt")

package com.welsalor.kasab.feature.auth

/** Rute setelah login berdasarkan membership.status. */
fun routeForStatus(status: String): String = when (status) {
    "active" -> "home"
    "incomplete" -> "onboarding"
    "" -> "home" // status kosong (profil tak terbaca) → home
    else -> "status"
}
