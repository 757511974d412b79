/*
 * Turns an exception into text to show, preferring the server error's message.
 */
package com.welsalor.kasab.feature.onboarding

import com.welsalor.kasab.core.network.KasabError

internal fun Exception.userMessage(fallback: String): String {
    val msg = message
    // Any exception other than KasabError, or one with a null or blank message, gets the fallback.
    return if (this is KasabError && !msg.isNullOrBlank()) msg else fallback
}
