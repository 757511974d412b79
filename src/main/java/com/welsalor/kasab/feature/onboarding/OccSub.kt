package com.welsalor.kasab.feature.onboarding

/** One occupation subcategory: its id and name. */
data class OccSub(val id: String, val name: String)
