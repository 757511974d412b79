@file:JvmName("MemberFilterArgsKt")

package com.welsalor.kasab.feature.member

/** Age buckets, ascending (17–24, 25–34, …, 65+); a null upper bound means open-ended. */
val AGE_BUCKETS: List<Pair<Int, Int?>> = listOf(
    17 to 24, 25 to 34, 35 to 44, 45 to 54, 55 to 64, 65 to null,
)

/**
 * A null upper bound gives an open-ended label: (65, null) becomes "65 tahun ke atas".
 */
fun ageBucketLabel(from: Int, to: Int?): String =
    if (to != null) "$from-$to tahun" else "$from tahun ke atas"
