package com.welsalor.kasab.feature.jobs

/** One entry of the points ledger. */
data class LedgerRow(
    val entryId: String,
    val memberName: String,
    val memberEmail: String,
    val jobTitle: String,
    val type: String,
    val points: Int,
    val createdAt: String,
)
