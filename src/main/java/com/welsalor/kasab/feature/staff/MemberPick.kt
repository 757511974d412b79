/*
 * Immutable value pairing a userId with a label, compared field by field.
 */
package com.welsalor.kasab.feature.staff

data class MemberPick(val userId: String, val label: String)
