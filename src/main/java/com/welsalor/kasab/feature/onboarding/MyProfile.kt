/*
 * Holds a user's onboarding profile as flat strings that default to empty, plus occupation,
 * account and role lists, and derives display text from them. The computed properties read only
 * stored fields and are recomputed on each access.
 */
package com.welsalor.kasab.feature.onboarding

data class MyProfile(
    val userId: String = "",
    val fullName: String = "",
    val email: String = "",
    val status: String = "",
    val rejectedReason: String = "",
    val birthPlace: String = "",
    val birthDate: String = "",
    val gender: String = "",
    val rtRw: String = "",
    val street: String = "",
    val postalCode: String = "",
    // region
    val villageId: String = "",
    val districtId: String = "",
    val regencyId: String = "",
    val provinceId: String = "",
    val occupationSubId: String = "",
    val villageName: String = "",
    val districtName: String = "",
    val regencyName: String = "",
    val provinceName: String = "",
    val occupationName: String = "",
    val occupationCategory: String = "",
    val submittedAt: String = "",
    val approvedAt: String = "",
    val occupations: List<OccupationRef> = emptyList(),
    val accounts: List<SocAccount> = emptyList(),
    val roles: List<String> = emptyList(),
) {
    /**
     * Blank parts are dropped before joining, so street "Jl. A", rtRw "01/02" and all else blank
     * gives "Jl. A, 01/02".
     */
    val address: String
        get() = listOf(street, rtRw, villageName, districtName, regencyName, provinceName)
            .filter { it.isNotBlank() }.joinToString(", ")

    val birth: String
        get() = listOf(birthPlace, birthDate).filter { it.isNotBlank() }.joinToString(", ")

    /**
     * "01 / 02" gives "01"; with no slash the whole trimmed value becomes rt.
     */
    val rt: String get() = rtRw.substringBefore("/").trim()
    /**
     * With no slash, rw is empty.
     */
    val rw: String get() = rtRw.substringAfter("/", "").trim()
    /**
     * Only the exact codes "L" and "P" map; lowercase or any other value yields an empty label.
     */
    val genderLabel: String
        get() = when (gender) { "L" -> "Laki-laki"; "P" -> "Perempuan"; else -> "" }
}
