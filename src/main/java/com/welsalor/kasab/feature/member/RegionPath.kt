package com.welsalor.kasab.feature.member

import com.welsalor.kasab.feature.onboarding.RegionNode

/* ─── Region picker state ────────────────────────────────────────────── */

/** Rantai wilayah terpilih; id diambil dari tingkat terdalam yang terisi. */
data class RegionPath(
    val province: RegionNode? = null,
    val regency: RegionNode? = null,
    val district: RegionNode? = null,
    val village: RegionNode? = null,
) {
    /**
     * Deepest non-null level wins: with village null, district's id is used; nothing picked yields
     * "".
     */
    fun id(): String = village?.id ?: district?.id ?: regency?.id ?: province?.id ?: ""

    /**
     * An empty id counts as inactive, even from a picked node.
     */
    fun isActive(): Boolean = id().isNotEmpty()
}
