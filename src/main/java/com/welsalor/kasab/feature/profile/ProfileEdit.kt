/*
 * Holds the editable profile fields as an immutable value. A new instance starts blank, with empty
 * strings, zero region ids and an empty occupation list.
 */
package com.welsalor.kasab.feature.profile

data class ProfileEdit(
    val userId: String = "",
    val fullName: String = "",
    val birthPlace: String = "",
    val birthDate: String = "",
    val gender: String = "",
    val provinceId: Int = 0,
    val regencyId: Int = 0,
    val districtId: Int = 0,
    val villageId: Int = 0,
    val pickedPath: String = "",
    val rt: String = "",
    val rw: String = "",
    val street: String = "",
    val postalCode: String = "",
    val occupationIds: List<Int> = emptyList(),
    val whatsapp: String = "",
)
