package com.welsalor.kasab.core.network

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/** Strict client-side image rules: JPEG/PNG/WebP only, ≤ 2 MB. */
object MediaUploader {
    const val MAX_BYTES = 2_097_152L // 2 MB
    private val ALLOWED = setOf("image/jpeg", "image/png", "image/webp")

    /**
     * Empty when the resolver reports no type, which validate rejects.
     */
    fun mime(ctx: Context, uri: Uri): String = ctx.contentResolver.getType(uri)?.lowercase().orEmpty()

    /**
     * Stops reading once more than [MAX_BYTES] + 1 bytes are buffered (bounded memory).
     * Returns an empty array when the stream cannot be opened.
     */
    fun read(ctx: Context, uri: Uri): ByteArray {
        // limit = 2_097_153. Reading stops once the buffer exceeds this, so an oversized file
        // keeps size > MAX_BYTES and validate rejects it.
        val limit = (MAX_BYTES + 1).toInt()
        return ctx.contentResolver.openInputStream(uri)?.use { input ->
            val out = java.io.ByteArrayOutputStream()
            val chunk = ByteArray(65_536)
            while (out.size() <= limit) {
                val n = input.read(chunk)
                if (n < 0) break
                out.write(chunk, 0, n)
            }
            out.toByteArray()
        } ?: ByteArray(0)
    }

    /** Returns an error message, or null when acceptable. */
    fun validate(mime: String, bytes: ByteArray): String? = when {
        mime !in ALLOWED -> "Hanya JPEG, PNG, atau WebP."
        bytes.isEmpty() -> "Berkas kosong."
        bytes.size > MAX_BYTES -> "Ukuran maksimal 2 MB."
        else -> null
    }

    /**
     * 32 digest bytes become 64 lowercase hex characters, two per byte.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
