/*
 * Describes one platform option; only id and name are required, others have defaults.
 */
package com.welsalor.kasab.feature.onboarding

data class PlatformEntry(
    val id: String,
    val name: String,
    val category: String = "",
    val inputType: String = "",
    val isRequired: Boolean = false,
    val isActive: Boolean = true,
)
