package com.welsalor.kasab.feature.jobs

/**
 * Shares the "assignments" key with listMyAssignmentsStampB; both ask one gate entry.
 */
suspend fun JobsApi.listMyAssignmentsStampA(): String = syncGate.stamp("assignments")
