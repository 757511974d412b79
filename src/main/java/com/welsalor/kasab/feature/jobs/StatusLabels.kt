/*
 * Turns raw job, assignment and points-type codes into Indonesian display labels, returning the
 * raw code itself when no label exists, and groups assignment codes into pending, done and open
 * sets. The pending and done sets share no code and together hold all eleven assignment keys; the
 * open set is a subset of pending.
 */
package com.welsalor.kasab.feature.jobs

/** Human-readable labels for job, assignment and point statuses. */
object StatusLabels {
    /**
     * Keys must match the status codes exactly, since lookups are case-sensitive.
     */
    private val JOB = mapOf(
        "draft" to "Draf",
        "pending_approval" to "Menunggu persetujuan",
        "available" to "Tersedia",
        "needs_revision" to "Perlu revisi",
        "rejected" to "Ditolak",
        "closed" to "Selesai",
        "cancelled" to "Dibatalkan",
    )

    private val ASSIGNMENT = mapOf(
        "delegated_pending" to "Menunggu konfirmasi delegasi",
        "claim_pending" to "Menunggu persetujuan klaim",
        "working" to "Dikerjakan",
        "submitted" to "Menunggu review",
        "completed" to "Selesai",
        "revision" to "Perlu revisi",
        "rejected" to "Ditolak",
        "expired" to "Kedaluwarsa",
        "cancelled" to "Dibatalkan",
        "declined" to "Ditolak delegasi",
        "claim_rejected" to "Klaim ditolak",
    )

    /**
     * Holds type codes such as the type field of a ledger row, read through point().
     */
    private val POINT = mapOf(
        "job_completed" to "Job selesai",
        "adjustment" to "Penyesuaian",
        "reversal" to "Pembatalan",
        "bonus" to "Bonus",
    )

    /**
     * An unknown code falls through unchanged, so job("archived") shows "archived" rather than
     * failing.
     */
    fun job(status: String) = JOB[status] ?: status

    /**
     * Both "rejected" and "declined" show as "Ditolak…" labels, yet rejected is a review outcome
     * while declined refuses a delegation.
     */
    fun assignment(status: String) = ASSIGNMENT[status] ?: status

    fun point(type: String) = POINT[type] ?: type

    /** Assignment statuses that are still pending. */
    val PENDING_ASSIGNMENTS = setOf(
        "delegated_pending", "claim_pending", "working", "submitted", "revision"
    )

    /** Assignment statuses that are finished. */
    val DONE_ASSIGNMENTS = setOf(
        "completed", "rejected", "expired", "cancelled", "declined", "claim_rejected"
    )

    /** Assignment statuses in which the work is still in progress. */
    val OPEN_ASSIGNMENTS = setOf("working", "revision")
}
