/*
 * Immutable UI state holding loading and saving flags, error and notice text, and the category,
 * client, occupation and platform lists.
 */
package com.welsalor.kasab.feature.staff

import com.welsalor.kasab.feature.onboarding.OccCategory
import com.welsalor.kasab.feature.onboarding.PlatformEntry

/**
 * The defaults give the starting state: loading true, empty text and lists, targetCount -1L. Since
 * every field is a val, changes are made with copy.
 */
data class JobBaruUiState(
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: String = "",
    val notice: String = "",
    val categories: List<JobCategoryItem> = emptyList(),
    val clients: List<ClientItem> = emptyList(),
    val occupations: List<OccCategory> = emptyList(),
    val platforms: List<PlatformEntry> = emptyList(),
    val targetCount: Long = -1L
)
