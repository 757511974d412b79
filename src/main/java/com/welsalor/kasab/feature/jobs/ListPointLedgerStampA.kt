package com.welsalor.kasab.feature.jobs

/**
 * Uses "point_ledger", the key shared by listPointLedgerStampB and both getMyPoints functions.
 */
suspend fun JobsApi.listPointLedgerStampA(): String = syncGate.stamp("point_ledger")
