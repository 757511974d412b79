/*
 * Holds a client's editable fields as one immutable value, so each change is made with copy.
 */
package com.welsalor.kasab.feature.staff

/**
 * Every field has a default, so ClientForm() gives blank strings, zero ids, version 0 and isActive
 * true.
 */
data class ClientForm(
    val id: String = "",
    val version: Int = 0,
    val isActive: Boolean = true,
    val name: String = "",
    val contactName: String = "",
    val phone: String = "",
    val email: String = "",
    val notes: String = "",
    val provinceId: Int = 0,
    val regencyId: Int = 0,
    val districtId: Int = 0,
    val villageId: Int = 0,
    val pickedPath: String = "",
    val rt: String = "",
    val rw: String = "",
    val street: String = "",
    val postalCode: String = "",
)
