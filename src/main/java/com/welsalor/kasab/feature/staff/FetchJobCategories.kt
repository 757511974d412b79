package com.welsalor.kasab.feature.staff

/**
 * Failures propagate to the caller; unlike the occupation and platform lists, nothing is caught
 * here.
 */
suspend fun JobBaruViewModel.fetchJobCategories(): List<JobCategoryItem> = staffApi.listJobCategories()
