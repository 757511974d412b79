/*
 * Translates API status strings into Indonesian display labels and badge tones, with a separate
 * tone mapping per record kind, since one code can map to different tones, such as needs_revision.
 */
package com.welsalor.kasab.ui.components

/**
 * Maps API status codes to Indonesian labels and badge tones.
 */
object StatusTone {

    /**
     * Only user statuses have labels; job, article and assignment codes fall back to the raw code
     * in label.
     */
    private val LABELS = mapOf(
        // Kasab
        "incomplete" to "Belum lengkap",
        "pending" to "Menunggu persetujuan",
        "active" to "Aktif",
        "suspended" to "Ditangguhkan",
        "inactive" to "Tidak aktif",
        "anonymized" to "Dihapus",
        "rejected" to "Ditolak",
    )

    /**
     * Unknown codes are returned unchanged, so a new API status still shows as text.
     */
    fun label(status: String): String = LABELS[status] ?: status

    /**
     * Matching is exact string equality, so any unlisted code, including one with different
     * casing, gets Neutral.
     */
    fun tone(status: String): BadgeTone = when (status) {
        "active" -> BadgeTone.Ok
        "pending", "incomplete" -> BadgeTone.Warn
        "suspended", "rejected", "anonymized", "inactive" -> BadgeTone.Bad
        else -> BadgeTone.Neutral
    }

    /** Job listing status — distinct from user status. */
    fun jobTone(status: String): BadgeTone = when (status) {
        "available" -> BadgeTone.Ok
        "draft", "pending_approval", "needs_revision" -> BadgeTone.Warn
        "rejected", "cancelled" -> BadgeTone.Bad
        else -> BadgeTone.Neutral
    }

    /**
     * Here needs_revision is Bad, whereas jobTone treats it as Warn.
     */
    fun articleTone(status: String): BadgeTone = when (status) {
        "published" -> BadgeTone.Ok
        "pending_review" -> BadgeTone.Warn
        "needs_revision" -> BadgeTone.Bad
        else -> BadgeTone.Neutral
    }

    /**
     * In-progress steps such as claim_pending are Warn, while rejected or declined outcomes are
     * Bad.
     */
    fun assignmentTone(status: String): BadgeTone = when (status) {
        "completed" -> BadgeTone.Ok
        "working", "submitted", "revision", "claim_pending", "delegated_pending" ->
            BadgeTone.Warn
        "cancelled", "rejected", "expired", "declined", "claim_rejected" -> BadgeTone.Bad
        else -> BadgeTone.Neutral
    }
}
