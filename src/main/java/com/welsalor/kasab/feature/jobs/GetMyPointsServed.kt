package com.welsalor.kasab.feature.jobs

/**
 * Shares the "point_ledger" key with getMyPointsStamp and both ledger stamp functions.
 */
suspend fun JobsApi.getMyPointsServed(): String = syncGate.stamp("point_ledger")
