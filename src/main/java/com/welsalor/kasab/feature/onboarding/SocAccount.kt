package com.welsalor.kasab.feature.onboarding

/** Satu akun sosial terhubung. */
data class SocAccount(
    val platformId: String,
    val username: String,
    val profileUrl: String
)
