/*
 * Immutable state for an article form: status flags, an error string, field values, permissions
 * and categories, all defaulting so a fresh instance starts with loading true.
 */
package com.welsalor.kasab.feature.articles

data class ArticleFormUiState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val uploading: Boolean = false,
    val error: String = "",
    val requestedId: String = "",
    val articleId: String = "",
    val version: Int = 0,
    val title: String = "",
    val excerpt: String = "",
    val content: String = "",
    val categoryId: String = "",
    val coverMediaId: String = "",
    val mediaIds: List<String> = emptyList(),
    val revisionNote: String = "",
    val permissions: ArticlePermissions = ArticlePermissions(),
    val categories: List<ArticleCategory> = emptyList(),
) {
    /**
     * True once articleId is non-empty; requestedId alone does not count.
     */
    val editing: Boolean get() = articleId.isNotEmpty()
}
