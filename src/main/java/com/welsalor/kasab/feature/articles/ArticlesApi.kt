package com.welsalor.kasab.feature.articles

import android.content.Context

import com.welsalor.kasab.core.AppGraph

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns a loader that resolves a cover media id to its full URL on the IO dispatcher,
 * yielding null when the lookup fails or returns nothing.
 */
fun articleCoverLoader(context: Context): suspend (mediaId: String) -> String? {
    // The API is resolved once, when the loader is built, not on each call.
    val api = AppGraph.get(context).articlesApi
    // Only the first result of the one-id lookup is used. Any thrown error becomes null instead of
    // propagating.
    return { mediaId -> withContext(Dispatchers.IO) { runCatching { api.getMediaUrls(listOf(mediaId)).firstOrNull()?.fullUrl }.getOrNull() } }
}
