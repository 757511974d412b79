/*
 * Refers to one occupation subcategory by id, with its name and category.
 */
package com.welsalor.kasab.feature.onboarding

data class OccupationRef(val subId: String, val name: String, val category: String)
