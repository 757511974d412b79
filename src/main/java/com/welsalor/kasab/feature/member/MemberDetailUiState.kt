/*
 * Immutable screen state for a member detail view, holding the profile plus platform and province
 * lookups; the default state is loading, with blank messages and no profile.
 */
package com.welsalor.kasab.feature.member

import com.welsalor.kasab.feature.onboarding.MyProfile
import com.welsalor.kasab.feature.onboarding.RegionNode

data class MemberDetailUiState(
    val loading: Boolean = true,
    val error: String = "",
    val notice: String = "",
    val busy: String = "",
    val profile: MyProfile? = null,
    val platforms: Map<String, String> = emptyMap(),
    val provinces: List<RegionNode> = emptyList(),
)
