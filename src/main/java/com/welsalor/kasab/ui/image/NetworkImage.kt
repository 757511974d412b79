package com.welsalor.kasab.ui.image

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.ui.theme.surfaceVariant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decoded images of this process, keyed like the disk cache. */
private val memory = LruCache<String, ImageBitmap>(32)

/** Plain byte fetcher for image URLs; image GETs carry no session headers. */
private val client by lazy { ConnectClient() }

/**
 * Image from a URL: memory cache, then [DiskImageCache], then a download that is written to the
 * disk cache. Until the image is decoded (or when it fails) the slot shows a surfaceVariant fill.
 */
@Composable
fun NetworkImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val context = LocalContext.current.applicationContext
    val image by produceState(memory.get(DiskImageCache.canonicalKey(url)), url) {
        if (value == null) value = withContext(Dispatchers.IO) { runCatching { load(context, url) }.getOrNull() }
    }
    val bitmap = image
    if (bitmap != null) Image(bitmap, contentDescription, modifier, contentScale = contentScale)
    else Box(modifier.background(surfaceVariant))
}

private fun load(context: Context, url: String): ImageBitmap? {
    val key = DiskImageCache.canonicalKey(url)
    memory.get(key)?.let { return it }
    val cached = DiskImageCache.read(context, url)
    val bytes = cached ?: client.getBytes(url)
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    if (bitmap == null) {
        // Undecodable cached bytes are dropped so the next load downloads again.
        if (cached != null) DiskImageCache.delete(context, url)
        return null
    }
    if (cached == null) DiskImageCache.write(context, url, bytes)
    memory.put(key, bitmap)
    return bitmap
}

/** Empties the memory and disk image caches (on logout). */
fun clearImageCaches(context: Context) {
    memory.evictAll()
    DiskImageCache.clear(context)
}
