/*
 * Converts two dashboard cache columns between typed values and plain strings. The list of missing
 * social-media labels is stored as a JSON array, and the latest article is stored as a JSON object
 * or an empty string. Decoding never throws: malformed input comes back as an empty list or null.
 */
package com.welsalor.kasab.feature.dashboard

import com.welsalor.kasab.feature.articles.ArticleSummary
import org.json.JSONArray
import org.json.JSONObject

/** Serialisasi artikel & daftar sosmed hilang ke kolom cache berbasis String. */
internal object DashboardCacheCodec {
    fun encodeMissing(labels: List<String>): String = JSONArray(labels).toString()

    /**
     * Blank entries are dropped, so ["ig",""] decodes to ["ig"]. Any parse failure returns an
     * empty list.
     */
    fun decodeMissing(raw: String): List<String> = runCatching {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { arr.optString(it).takeIf(String::isNotBlank) }
    }.getOrDefault(emptyList())

    /**
     * A null article encodes to an empty string, which decodeArticle turns back into null.
     */
    fun encodeArticle(article: ArticleSummary?): String = if (article == null) "" else JSONObject()
        .put("id", article.id).put("title", article.title).put("excerpt", article.excerpt
            ).put("status", article.status).put("categoryId", article.categoryId
            ).put("categoryName", article.categoryName).put("authorId", article.authorId
            ).put("authorName", article.authorName).put("coverMediaId", article.coverMediaId
            ).put("publishedAt", article.publishedAt).put("createdAt", article.createdAt
            ).put("updatedAt", article.updatedAt).put("version", article.version).toString()

    fun decodeArticle(raw: String): ArticleSummary? = if (raw.isBlank()) null
        else runCatching {
            val o = JSONObject(raw)
            // A missing or blank id makes the whole decode return null. The return leaves
            // decodeArticle from inside the inline runCatching lambda.
            val id = o.optString("id").ifBlank { return null }
            // Absent keys decode as empty strings, and an absent version decodes as 0.
            ArticleSummary(
                id = id,
                title = o.optString("title"),
                excerpt = o.optString("excerpt"),
                status = o.optString("status"),
                categoryId = o.optString("categoryId"),
                categoryName = o.optString("categoryName"),
                authorId = o.optString("authorId"),
                authorName = o.optString("authorName"),
                coverMediaId = o.optString("coverMediaId"),
                publishedAt = o.optString("publishedAt"),
                createdAt = o.optString("createdAt"),
                updatedAt = o.optString("updatedAt"),
                version = o.optInt("version"),
            )
        }.getOrNull()
}
