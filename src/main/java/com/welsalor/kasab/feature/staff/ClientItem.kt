/*
 * Carries one client's details and job count as a value compared field by field.
 */
package com.welsalor.kasab.feature.staff

/**
 * Notes and location fields default to blank or zero; every other field must be passed.
 */
data class ClientItem(
    val id: String,
    val name: String,
    val contactName: String,
    val phone: String,
    val email: String,
    val notes: String = "",
    val isActive: Boolean,
    val jobCount: Int,
    val version: Int,
    val provinceId: Int = 0,
    val regencyId: Int = 0,
    val districtId: Int = 0,
    val villageId: Int = 0,
    val rt: String = "",
    val rw: String = "",
    val street: String = "",
    val postalCode: String = "",
)
