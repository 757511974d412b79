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

/** Age buckets, ascending (17–24, 25–34, …, 65+); a null upper bound means open-ended. */
val AGE_BUCKETS: List<Pair<Int, Int?>> = listOf(
    17 to 24, 25 to 34, 35 to 44, 45 to 54, 55 to 64, 65 to null,
)

/**
 * A null upper bound gives an open-ended label: (65, null) becomes "65 tahun ke atas".
 */
fun ageBucketLabel(from: Int, to: Int?): String =
    if (to != null) "$from-$to tahun" else "$from tahun ke atas"
