/*
 * Profile screen state, which starts as loading with no profile, no error and no platform names.
 */
package com.welsalor.kasab.feature.profile

import com.welsalor.kasab.feature.onboarding.MyProfile

data class ProfileUiState(
    val loading: Boolean = true,
    val error: String = "",
    val profile: MyProfile? = null,
    val platformNames: Map<String, String> = emptyMap(),
)
