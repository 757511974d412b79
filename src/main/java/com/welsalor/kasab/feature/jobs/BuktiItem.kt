package com.welsalor.kasab.feature.jobs

import android.net.Uri

/**
 * One evidence photo picked by the member. [localId] is a local key for the
 * photo; [id] stays null until it is set; [uploading] and [failed] hold the
 * upload state of the photo.
 */
private data class BuktiItem(
    val localId: Long,
    val uri: Uri,
    val id: String? = null,
    val uploading: Boolean = true,
    val failed: Boolean = false,
)
