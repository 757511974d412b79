package com.welsalor.kasab.feature.admin

/** Anggota menunggu verifikasi. */
data class PendingMember(
    val userId: String,
    val fullName: String,
    val email: String,
    val submittedAt: String,
    val villageName: String,
    val occupationName: String,
)
