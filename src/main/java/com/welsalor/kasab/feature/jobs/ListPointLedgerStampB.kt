package com.welsalor.kasab.feature.jobs

/**
 * Same "point_ledger" key as listPointLedgerStampA and the getMyPoints stamp functions.
 */
suspend fun JobsApi.listPointLedgerStampB(): String = syncGate.stamp("point_ledger")
