/*
 * Maps an exception to a user-facing message: non-blank KasabError text first, then photo-read
 * failures, then I/O errors, then the exception's own text or a fallback.
 */
package com.welsalor.kasab.feature.jobs

import com.welsalor.kasab.core.network.KasabError

import java.io.FileNotFoundException
import java.io.IOException

/** Human message for an error. */
internal fun jobMessage(e: Exception): String =
    when {
        e is KasabError && !e.message.isNullOrBlank() -> e.message.toString()
        // FileNotFoundException extends IOException, so this branch must come before the
        // IOException one, or a failed photo read would show the connection message.
        e is SecurityException || e is FileNotFoundException ->
            "Tidak bisa membaca foto yang dipilih. Pilih ulang fotonya."
        e is IOException -> "Koneksi bermasalah. Periksa jaringan lalu coba lagi."
        else -> e.localizedMessage?.takeIf { it.isNotBlank() } ?: "Terjadi galat. Coba lagi."
    }
