package com.welsalor.kasab.feature.jobs

/**
 * Same "assignments" key as listMyAssignmentsStampA; keep the two keys matching.
 */
suspend fun JobsApi.listMyAssignmentsStampB(): String = syncGate.stamp("assignments")
