/*
 * Holds the password-change form fields, and passwordSet defaults to null.
 */
package com.welsalor.kasab.feature.profile

data class PasswordForm(
    val passwordSet: Boolean? = null,
    val current: String = "",
    val next: String = "",
    val confirm: String = "",
)
