/*
 * String codes for article workflow states. label maps each known code to an Indonesian display
 * label and returns unknown codes unchanged.
 */
package com.welsalor.kasab.feature.articles

object ArticleStatus {
    const val DRAFT = "draft"
    const val PENDING_REVIEW = "pending_review"
    const val NEEDS_REVISION = "needs_revision"
    const val PUBLISHED = "published"

    fun label(status: String): String = when (status) {
        DRAFT -> "Draf"
        PENDING_REVIEW -> "Menunggu review"
        NEEDS_REVISION -> "Perlu revisi"
        PUBLISHED -> "Terbit"
        else -> status
    }
}
