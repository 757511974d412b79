package com.welsalor.kasab.feature.profile

import com.welsalor.kasab.feature.onboarding.RegionNode

/**
 * Thin suspend wrapper so village search goes through the profile model.
 */
private suspend fun profileVillageSearch(
    model: ProfileViewModel,
    q: String,
): List<RegionNode> = model.searchVillages(q)
