package com.welsalor.kasab.feature.staff

/**
 * Returns the sync stamp under the "master" key, not a list of categories.
 */
internal suspend fun StaffApi.listJobCategories(): String = syncGate.stamp("master")
