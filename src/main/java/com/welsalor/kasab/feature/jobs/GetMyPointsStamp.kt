package com.welsalor.kasab.feature.jobs

/**
 * Same "point_ledger" key as getMyPointsServed and listPointLedgerStampA/B use.
 */
suspend fun JobsApi.getMyPointsStamp(): String = syncGate.stamp("point_ledger")
