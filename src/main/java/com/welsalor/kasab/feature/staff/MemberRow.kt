package com.welsalor.kasab.feature.staff

/**
 * One member row in a member list.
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
    /** Role names; empty when not returned. */
    val roles: List<String> = emptyList(),
)
