package com.welsalor.kasab.feature.member

import com.welsalor.kasab.feature.onboarding.OccCategory
import com.welsalor.kasab.feature.onboarding.PlatformEntry
import com.welsalor.kasab.feature.onboarding.RegionNode
import com.welsalor.kasab.feature.staff.MemberRow

/** UI state for the member directory. */
data class MemberDirectoryUiState(
    val loading: Boolean = true,
    val busyId: String = "",       // id of the member currently being acted on
    val error: String = "",
    val notice: String = "",

    // Browse params
    val status: String = "pending",
    val query: String = "",

    // Results
    val rows: List<MemberRow> = emptyList(),
    val nextToken: String = "",
    val total: Int = 0,

    // Selected cascading region
    val region: RegionPath = RegionPath(),

    // Member filter. Empty set / "" / -1 = unfiltered.
    val platformIds: Set<String> = emptySet(),
    val occupationIds: Set<String> = emptySet(),
    val roles: Set<String> = emptySet(),
    val gender: String = "",
    val ageFrom: Int = -1,
    val ageTo: Int = -1,

    // Region + catalog source lists (for the filter picker)
    val provinces: List<RegionNode> = emptyList(),
    val regencies: List<RegionNode> = emptyList(),
    val districts: List<RegionNode> = emptyList(),
    val villages: List<RegionNode> = emptyList(),
    val platforms: List<PlatformEntry> = emptyList(),
    val occCats: List<OccCategory> = emptyList(),
)
