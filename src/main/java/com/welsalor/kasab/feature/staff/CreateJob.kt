package com.welsalor.kasab.feature.staff

/**
 * Arguments are forwarded positionally in the same order; many share Int or String types, so a
 * swapped pair still compiles, and failures propagate.
 */
suspend fun JobBaruViewModel.createJob(
    title: String, description: String, categoryId: String, clientId: String?,
    quota: Int, pointsValue: Int, durationMinutes: Int, durationMinMinutes: Int, durationMaxMinutes: Int,
    submitGraceMinutes: Int, claimMode: String, clientVisible: Boolean, evidenceRequired: Boolean,
    scheduleMode: String, scheduleStartAt: String, scheduleEndAt: String,
    targets: List<Pair<String, String>>, key: String,
): String = staffApi.createJob(
    title, description, categoryId, clientId, quota, pointsValue, durationMinutes, durationMinMinutes,
    durationMaxMinutes, submitGraceMinutes, claimMode, clientVisible, evidenceRequired,
    scheduleMode, scheduleStartAt, scheduleEndAt, targets, key,
)
