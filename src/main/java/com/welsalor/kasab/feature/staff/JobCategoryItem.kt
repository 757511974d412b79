/*
 * Immutable value of id, name and integer defaultPoints, compared by all three fields.
 */
package com.welsalor.kasab.feature.staff

data class JobCategoryItem(val id: String, val name: String, val defaultPoints: Int)
