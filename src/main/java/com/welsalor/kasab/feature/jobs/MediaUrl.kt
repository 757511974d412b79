package com.welsalor.kasab.feature.jobs

/** Full and thumbnail URLs for one media file. */
data class MediaUrl(
    val mediaId: String,
    val fullUrl: String,
    val thumbUrl: String,
)
