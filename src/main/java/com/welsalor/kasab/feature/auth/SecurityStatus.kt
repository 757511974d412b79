/*
 * Immutable snapshot of password, TOTP and linked Google account settings, with every flag
 * defaulting to false.
 */
package com.welsalor.kasab.feature.auth

data class SecurityStatus(
    val passwordSet: Boolean = false,
    val totpEnabled: Boolean = false,
    val totpRequired: Boolean = false,
    val linkedGoogleEmail: String = "",
)
