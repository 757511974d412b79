package com.welsalor.kasab.feature.onboarding

/** Data yang dikumpulkan onboarding. */
data class ProfileInput(
    val fullName: String,
    val birthPlace: String,
    val birthDate: String,
    val gender: String,
    val provinceId: Int,
    val regencyId: Int,
    val districtId: Int,
    val villageId: Int,
    val rt: String,
    val rw: String,
    val street: String,
    val postalCode: String,
    val occupationIds: List<Int>,
    val whatsapp: String
)
