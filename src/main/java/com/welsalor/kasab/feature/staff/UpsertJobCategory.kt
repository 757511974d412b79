package com.welsalor.kasab.feature.staff

/**
 * Name and defaultPoints pass through unchecked, and any failure from staffApi reaches the caller.
 */
suspend fun JobBaruViewModel.upsertJobCategory(name: String, defaultPoints: Int): String =
    staffApi.upsertJobCategory(name, defaultPoints)
