package com.welsalor.kasab.feature.member

/**
 * Member-filter and region selection for the member directory.
 *
 * @param regionId id of the picked region; "" when none.
 * @param regionLevel level of the picked region; 0 when none.
 * @param regionName display name of the picked region.
 */
data class MemberFilterArgs(
    val status: String = "pending",
    val gender: String = "",            // "" = any
    val ageFrom: Int = -1,              // -1 = no lower bound
    val ageTo: Int = -1,                // -1 = no upper bound
    val platformId: String = "",        // "" = any
    val occupationId: String = "",      // "" = any
    val regionId: String = "",
    val regionLevel: Int = 0,
    val regionName: String = "",
)
