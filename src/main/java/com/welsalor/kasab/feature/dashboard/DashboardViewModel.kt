package com.welsalor.kasab.feature.dashboard

/** Inisial 1 huruf (kapital) dari kandidat pertama yang tidak kosong, atau "" bila tidak ada. */
fun initialOf(vararg candidates: String?): String {
    // Blank candidates are skipped and the pick is trimmed, so (null, "  ", " ana") gives "A".
    val picked = candidates.firstOrNull { !it.isNullOrBlank() }?.trim() ?: ""
    return picked.firstOrNull()?.toString()?.uppercase() ?: ""
}
