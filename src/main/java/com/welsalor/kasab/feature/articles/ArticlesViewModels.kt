/*
 * Turns an exception into user text: a KasabError's non-blank message, otherwise a fixed fallback.
 */
package com.welsalor.kasab.feature.articles

import com.welsalor.kasab.core.network.KasabError

internal fun message(e: Exception): String = (e as? KasabError)?.message?.takeIf { it.isNotBlank() } ?: "Terjadi galat. Coba lagi."
