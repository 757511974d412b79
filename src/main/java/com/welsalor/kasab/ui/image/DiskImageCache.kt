package com.welsalor.kasab.ui.image

import android.content.Context
import android.content.ContentUris
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Small disk cache for image bytes.
 *
 *  - Files live in `cacheDir/images/kasab_<sha256 of the canonical key>`.
 *  - Writes go to a temp file first and are renamed into place.
 *  - Once the cache exceeds [LIMIT_BYTES], the oldest files (by last
 *    modified time) are deleted until it fits again.
 *  - Best-effort: any IO error is swallowed.
 */
object DiskImageCache {

    private const val IMG_HOST = "img.media-host.example"
    private const val R2_HOST_SUFFIX = ".r2.cloudflarestorage.com"
    private const val FOLDER = "images"
    private const val LEGACY_FOLDER = "KASAB"
    private const val PREFIX = "kasab_"
    private const val LIMIT_BYTES = 50L * 1024L * 1024L

    private val legacyCleanupDone = AtomicBoolean(false)

    /**
     * Canonical disk key. For URLs on the image host or on R2 this is just
     * the URL path, so different query strings map to the same file; any
     * other URL is used as is.
     */
    internal fun canonicalKey(url: String): String {
        if (url.isBlank()) return url
        return runCatching {
            val uri = URI(url)
            val h = uri.host?.lowercase()
            val p = uri.path
            // Query strings on these hosts are dropped, and so is the host: any two R2 hosts with
            // the same path share one file.
            if (p != null && (h == IMG_HOST || (h != null && h.endsWith(R2_HOST_SUFFIX)))) p else url
        }.getOrDefault(url)
    }

    fun read(context: Context, url: String): ByteArray? {
        if (url.isBlank()) return null
        val file = File(dir(context), fileName(url))
        if (!file.isFile) return null
        // An empty file counts as a miss.
        return runCatching { file.readBytes().takeIf { it.isNotEmpty() } }.getOrNull()
    }

    fun write(context: Context, url: String, bytes: ByteArray) {
        if (url.isBlank() || bytes.isEmpty()) return
        maybeCleanupLegacy(context)
        val dir = dir(context)
        if (!dir.exists() && !dir.mkdirs()) return

        val target = File(dir, fileName(url))
        // The random part keeps concurrent writes of the same URL from sharing a temp file, and
        // the ".tmp" suffix keeps prune from deleting it mid-write.
        val temp = File(dir, "${target.name}.${UUID.randomUUID()}.tmp")
        val written = runCatching {
            temp.writeBytes(bytes)
            // renameTo reports failure as false rather than throwing, so the orphaned temp file is
            // removed below.
            temp.renameTo(target)
        }.getOrDefault(false)

        if (written) {
            prune(dir)
        } else {
            runCatching { temp.delete() }
        }
    }

    fun delete(context: Context, url: String) {
        if (url.isBlank()) return
        runCatching { File(dir(context), fileName(url)).delete() }
    }

    fun clear(context: Context) {
        dir(context).listFiles()?.forEach { runCatching { it.delete() } }
    }

    private fun dir(context: Context): File = File(context.cacheDir, FOLDER)

    internal fun fileName(url: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(canonicalKey(url).toByteArray(Charsets.UTF_8))
        // A 32-byte digest gives 64 hex characters, so names are 70 characters long.
        val hex = digest.joinToString("") { "%02x".format(it) }
        return "$PREFIX$hex"
    }

    private fun prune(dir: File) {
        val files = dir.listFiles()
            ?.asSequence()
            ?.filter { it.isFile && it.name.startsWith(PREFIX) && !it.name.endsWith(".tmp") }
            ?.toList()
            ?: return
        var total = files.sumOf { it.length() }
        if (total <= LIMIT_BYTES) return

        for (file in files.sortedBy { it.lastModified() }) {
            if (total <= LIMIT_BYTES) break
            val size = file.length()
            val removed = runCatching { file.delete() }.getOrDefault(false)
            // Size is subtracted only on a successful delete, so the loop can end still over the
            // limit if deletes fail.
            if (removed) total -= size
        }
    }

    /** Once per process, removes cached images left in Downloads/KASAB by older builds. */
    private fun maybeCleanupLegacy(context: Context) {
        // The flag is set before the API check, so the query runs at most once per process and
        // never runs on older releases.
        if (!legacyCleanupDone.compareAndSet(false, true)) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        runCatching {
            val resolver = context.contentResolver
            val uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Downloads._ID)
            val selection = "${MediaStore.Downloads.DISPLAY_NAME} LIKE ? AND " +
                "${MediaStore.Downloads.RELATIVE_PATH} LIKE ?"
            val args = arrayOf("kasab_%", "${Environment.DIRECTORY_DOWNLOADS}/$LEGACY_FOLDER%")
            resolver.query(uri, projection, selection, args, null)?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    val item = ContentUris.withAppendedId(uri, id)
                    runCatching { resolver.delete(item, null, null) }
                }
            }
        }
    }
}
