/*
 * Holds one occupation category with its id, display name and subcategory list.
 */
package com.welsalor.kasab.feature.onboarding

data class OccCategory(val id: String, val name: String, val subs: List<OccSub>)
