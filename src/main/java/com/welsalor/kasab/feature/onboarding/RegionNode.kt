package com.welsalor.kasab.feature.onboarding

/** Satu simpul wilayah (provinsi / kabupaten / kecamatan / desa). */
data class RegionNode(
    val id: String,
    val name: String,
    val code: String = "",
    val postalCode: String = "",
    val path: String = "",
    val provinceId: String = "",
    val regencyId: String = "",
    val districtId: String = "",
)
