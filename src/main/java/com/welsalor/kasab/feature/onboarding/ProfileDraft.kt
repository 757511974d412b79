/*
 * Holds the in-progress profile form values, each with a default, so an empty draft starts at step
 * 1.
 */
package com.welsalor.kasab.feature.onboarding

/**
 * occupationIds is a Set, so choosing an occupation twice keeps one entry; gender defaults to "L".
 */
data class ProfileDraft(
    val step: Int = 1,
    val fullName: String = "",
    val birthPlace: String = "",
    val birthDate: String = "",
    val gender: String = "L",
    val provinceId: String = "",
    val regencyId: String = "",
    val districtId: String = "",
    val villageId: String = "",
    val pickedPath: String = "",
    val manual: Boolean = false,
    val rt: String = "",
    val rw: String = "",
    val street: String = "",
    val postalCode: String = "",
    val whatsapp: String = "",
    val occupationIds: Set<String> = emptySet(),
)
