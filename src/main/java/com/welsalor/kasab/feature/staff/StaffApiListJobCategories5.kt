package com.welsalor.kasab.feature.staff

/**
 * Reads the same "master" stamp as listJobCategories, so both always agree.
 */
internal suspend fun StaffApi.stampJobCategories(): String = syncGate.stamp("master")
