package com.welsalor.kasab.feature.profile

import com.welsalor.kasab.core.network.KasabError

/**
 * Uses a non-blank KasabError message; any other exception gets the fallback.
 */
private fun Exception.userMessage(fallback: String): String =
    (this as? KasabError)?.message?.takeIf { it.isNotBlank() } ?: fallback
