/*
 * Allowed article actions; each is false unless set.
 */
package com.welsalor.kasab.feature.articles

data class ArticlePermissions(
    val canEdit: Boolean = false,
    val canSubmit: Boolean = false,
    val canPublish: Boolean = false,
    val canRequestRevision: Boolean = false,
)
