package com.welsalor.kasab.feature.staff

/**
 * Every field is a non-null String except roles, which holds a list.
 */
data class MemberRow(
    val userId: String,
    val fullName: String,
    val email: String,
    val status: String,
    val whatsapp: String,
    val villageName: String,
    val occupationName: String,
    val submittedAt: String,
    val rejectedReason: String,
    val roles: List<String>,
)
