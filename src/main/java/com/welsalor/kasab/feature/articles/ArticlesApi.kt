/*
 * Calls the article RPC service and maps its JSON replies into summary, detail and category
 * values, sending every request through authed and the session manager. Only an unfiltered
 * first-page listArticles uses the local cache. Stored rows are returned when they exist and the
 * version gate agrees; otherwise the page is fetched, written back, and its version stamp saved.
 * Each article mutation clears the user's dashboard and article caches after its call returns, so
 * the next baseline list refetches. Media lookups and uploads go through JobsApi.
 */
package com.welsalor.kasab.feature.articles

import android.content.Context
import android.net.Uri

import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.cache.ArticleCacheEntity
import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.core.cache.CacheTtl
import com.welsalor.kasab.core.cache.SyncGate
import com.welsalor.kasab.core.cache.saveVersionAfterLoad
import com.welsalor.kasab.core.cache.versionServesCache
import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.MediaUploader
import com.welsalor.kasab.core.network.SessionManager
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.jobs.MediaUrl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns a loader that resolves a cover media id to its full URL on the IO dispatcher,
 * yielding null when the lookup fails or returns nothing.
 */
fun articleCoverLoader(context: Context): suspend (mediaId: String) -> String? {
    val api = AppGraph.get(context).articlesApi
    return { mediaId -> withContext(Dispatchers.IO) { runCatching { api.getMediaUrls(listOf(mediaId)).firstOrNull()?.fullUrl }.getOrNull() } }
}

/**
 * RPC artikel lewat ConnectRPC. Daftar baseline (tanpa query/filter/halaman)
 * memakai cache lokal per user yang dijaga versi sinyal sync `articles`;
 * setiap mutasi menghapus cache dashboard dan artikel milik user.
 */
class ArticlesApi(
  private val client: ConnectClient,
  private val sessions: SessionManager,
  private val jobsApi: JobsApi,
  private val cache: CacheStore,
  /** Sumber stamp versi untuk sinyal sync `articles`. */
  private val syncGate: SyncGate,
  private val userId: () -> String,
) {

  private suspend fun authed(
    procedure: String,
    body: JSONObject,
    headers: Map<String, String> = emptyMap(),
  ): JSONObject = sessions.withAuth { client.call(procedure, body, headers) }

  /** Daftar paginated. Permintaan baseline dilayani dari cache bila gate versi mengizinkan, selain itu dari network. */
  suspend fun listArticles(
    query: String = "",
    statuses: List<String> = emptyList(),
    mine: Boolean = false,
    pageToken: String = "",
    pageSize: Int = 20,
    bypassCache: Boolean = false,
  ): ArticlePage {
    val uid = userId()
    // Baseline means the plain first page: no bypass, no page token, a blank query, no status
    // filter and not mine. For example, query "  " with other defaults still counts as baseline.
    val baseline = !bypassCache && pageToken.isEmpty() && query.isBlank() && statuses.isEmpty() && !mine
    // An empty user id skips the cache here and on the write-back below.
    if (baseline && uid.isNotEmpty()) {
      val rows = cache.articles.latest(uid)
      val syncedAt = cache.articles.syncedAt(uid) ?: 0L
      // An empty cache falls straight through to the network, so the version gate is consulted
      // only when rows exist.
      if (rows.isNotEmpty()) {
        val fresh = CacheTtl.isFresh(syncedAt, CacheTtl.ARTICLES_MS)
        // The gate gets the TTL result and a lambda reading the current articles stamp. Cached
        // rows are served only when it returns true.
        if (cache.versionServesCache(uid, "articles", hasCache = true, ttlFresh = fresh) { syncGate.stamp("articles") }) {
          // A cache hit returns all stored rows as one page, with no next token and total equal to
          // the row count, whatever pageSize was requested.
          return ArticlePage(rows.map { it.toSummary() }, "", rows.size)
        }
      }
    }
    val page = JSONObject().put("pageSize", pageSize)
    // Filters are added only when set: the token when non-empty, the trimmed query when not blank,
    // statuses when non-empty, and mine only when true.
    if (pageToken.isNotEmpty()) page.put("pageToken", pageToken)
    val body = JSONObject().put("page", page)
    if (query.isNotBlank()) body.put("query", query.trim())
    if (statuses.isNotEmpty()) body.put("statuses", JSONArray(statuses))
    if (mine) body.put("mine", true)
    val res = authed("/membership.v1.ArticleService/ListArticles", body)
    val arr = res.optJSONArray("articles")
    val list = if (arr == null) emptyList() else (0 until arr.length()).map { parseSummary(arr.getJSONObject(it)) }
    val next = res.optJSONObject("page")?.optString("nextPageToken") ?: ""
    // Only a non-empty baseline result is cached, so an empty reply leaves existing cached rows in
    // place.
    if (baseline && uid.isNotEmpty() && list.isNotEmpty()) {
      val now = CacheTtl.stamp()
      // The rows replace the user's cached set and share one timestamp. The sort key is
      // publishedAt, or updatedAt when publishedAt is empty; for example, publishedAt "" with
      // updatedAt T gives T.
      cache.articles.replace(uid, list.map { it.toEntity(uid, now, it.publishedAt.ifEmpty { it.updatedAt }) })
      // The version stamp is saved after the rows are written, tying them to the articles signal.
      cache.saveVersionAfterLoad(uid, "articles") { syncGate.stamp("articles") }
    }
    return ArticlePage(
      items = list,
      nextToken = next,
      total = res.optInt("total"),
    )
  }

  /** Artikel terbit pertama dari cache lokal, atau null bila tidak ada user atau baris. */
  suspend fun cachedPublished(): ArticleSummary? {
    val uid = userId()
    if (uid.isEmpty()) return null
    // Reads the same per-user rows as the baseline list, ignoring freshness and version. Returns
    // the first published row in stored order.
    return cache.articles.latest(uid).firstOrNull { it.status == "published" }?.toSummary()
  }

  /** Detail lengkap (konten + mediaIds + revisionNote). */
  suspend fun getArticle(id: String): ArticleDetail {
    // A reply without an article object yields a placeholder carrying the requested id, empty
    // fields, version 0 and default permissions.
    val a = authed("/membership.v1.ArticleService/GetArticle", JSONObject().put("id", id))
      .optJSONObject("article")
      ?: return ArticleDetail(ArticleSummary(id, "", "", "", "", "", "", "", "", "", "", "", 0), "", emptyList(), "", ArticlePermissions())
    return ArticleDetail(
      summary = parseSummary(a),
      content = a.optString("content"),
      mediaIds = a.optJSONArray("mediaIds").strings(),
      revisionNote = a.optString("revisionNote"),
      permissions = ArticlePermissions(
        canEdit = a.optBoolean("canEdit"),
        canSubmit = a.optBoolean("canSubmit"),
        canPublish = a.optBoolean("canPublish"),
        canRequestRevision = a.optBoolean("canRequestRevision"),
      ),
    )
  }

  /**
   * Returns the new id, or an empty string if the reply has none. A thrown call error skips
   * invalidateDashboard, so the cache stays untouched.
   */
  suspend fun createArticle(input: ArticleInput, idempotencyKey: String): String {
    val res = authed(
      "/membership.v1.ArticleService/CreateArticle",
      input.toBody(),
      mapOf("Idempotency-Key" to idempotencyKey),
    )
    invalidateDashboard()
    return res.optString("id")
  }

  suspend fun updateArticle(id: String, input: ArticleInput, version: Int): ArticleDetail {
    val body = input.toBody().put("id", id).put("version", version)
    val res = authed("/membership.v1.ArticleService/UpdateArticle", body)
    invalidateDashboard()
    return parseDetail(res)
  }

  /**
   * Submit, publish and request-revision share one shape: id and version in the body, the
   * idempotency key as a header, the cache cleared, then the reply parsed.
   */
  suspend fun submitForReview(id: String, version: Int, idempotencyKey: String): ArticleDetail {
    val res = authed(
      "/membership.v1.ArticleService/SubmitArticleForReview",
      JSONObject().put("id", id).put("version", version),
      mapOf("Idempotency-Key" to idempotencyKey),
    )
    invalidateDashboard()
    return parseDetail(res)
  }

  suspend fun publish(id: String, version: Int, idempotencyKey: String): ArticleDetail {
    val res = authed(
      "/membership.v1.ArticleService/PublishArticle",
      JSONObject().put("id", id).put("version", version),
      mapOf("Idempotency-Key" to idempotencyKey),
    )
    invalidateDashboard()
    return parseDetail(res)
  }

  suspend fun requestRevision(id: String, note: String, version: Int, idempotencyKey: String): ArticleDetail {
    val res = authed(
      "/membership.v1.ArticleService/RequestArticleRevision",
      JSONObject().put("id", id).put("note", note).put("version", version),
      mapOf("Idempotency-Key" to idempotencyKey),
    )
    invalidateDashboard()
    return parseDetail(res)
  }

  suspend fun listCategories(includeInactive: Boolean = false): List<ArticleCategory> {
    val res = authed(
      "/membership.v1.ArticleService/ListArticleCategories",
      JSONObject().put("includeInactive", includeInactive),
    )
    val arr = res.optJSONArray("categories") ?: return emptyList()
    return (0 until arr.length()).map { i ->
      val o = arr.getJSONObject(i)
      // active defaults to true when the field is missing; missing numbers become 0 and missing
      // strings become empty.
      ArticleCategory(o.optString("id"), o.optString("name"), o.optInt("sortOrder"), o.optBoolean("active", true), o.optInt("articleCount"))
    }
  }

  /** Tambah/ganti/nonaktifkan kategori. Return kategori tersimpan agar dropdown langsung punya id. */
  suspend fun upsertCategory(id: String, name: String, sortOrder: Int, active: Boolean): ArticleCategory {
    val res = authed(
      "/membership.v1.ArticleService/UpsertArticleCategory",
      JSONObject().put("id", id).put("name", name.trim()).put("sortOrder", sortOrder).put("active", active),
    )
    // A reply without a category throws IllegalStateException, so callers get either a saved
    // category or an exception.
    val o = res.optJSONObject("category") ?: error("Kategori tidak tersimpan")
    return ArticleCategory(o.optString("id"), o.optString("name"), o.optInt("sortOrder"), o.optBoolean("active", true), o.optInt("articleCount"))
  }

  /** Upload gambar editor lewat jalur attachment artikel. */
  suspend fun uploadImage(context: Context, uri: Uri): String =
    jobsApi.uploadArticleAttachment(context, uri)

  suspend fun getMediaUrls(ids: List<String>): List<MediaUrl> = jobsApi.getMediaUrls(ids)

  /**
   * Reads the file's MIME type and bytes, then returns whatever MediaUploader.validate returns.
   * Any exception while reading or validating also yields null.
   */
  fun readValidationError(context: Context, uri: Uri): String? = runCatching {
    val mime = MediaUploader.mime(context, uri)
    MediaUploader.validate(mime, MediaUploader.read(context, uri))
  }.getOrNull()

  /** Detail dari response mutasi yang membungkus artikel di field `article`. */
  private fun parseDetail(res: JSONObject): ArticleDetail {
    // Same mapping as getArticle, but the placeholder has an empty id because no request id is
    // available here.
    val a = res.optJSONObject("article")
      ?: return ArticleDetail(ArticleSummary("", "", "", "", "", "", "", "", "", "", "", "", 0), "", emptyList(), "", ArticlePermissions())
    return ArticleDetail(
      summary = parseSummary(a),
      content = a.optString("content"),
      mediaIds = a.optJSONArray("mediaIds").strings(),
      revisionNote = a.optString("revisionNote"),
      permissions = ArticlePermissions(
        canEdit = a.optBoolean("canEdit"),
        canSubmit = a.optBoolean("canSubmit"),
        canPublish = a.optBoolean("canPublish"),
        canRequestRevision = a.optBoolean("canRequestRevision"),
      ),
    )
  }

  /** Ringkasan artikel dari JSON; status dinormalisasi ke bentuk kanonis. */
  private fun parseSummary(a: JSONObject) = ArticleSummary(
    id = a.optString("id"),
    title = a.optString("title"),
    excerpt = a.optString("excerpt"),
    status = statusOf(a.opt("status")),
    categoryId = a.optString("categoryId"),
    categoryName = a.optString("categoryName"),
    authorId = a.optString("authorId"),
    authorName = a.optString("authorName"),
    coverMediaId = a.optString("coverMediaId"),
    publishedAt = a.optString("publishedAt"),
    createdAt = a.optString("createdAt"),
    updatedAt = a.optString("updatedAt"),
    version = a.optInt("version"),
  )

  /**
   * Accepts numeric and named forms: 3 becomes needs_revision and ARTICLE_STATUS_PUBLISHED becomes
   * published. An unknown number such as 7 gives "", unknown text passes through unchanged, and a
   * missing value gives "".
   */
  private fun statusOf(raw: Any?): String = when (raw) {
    is Number -> when (raw.toInt()) {
      1 -> "draft"
      2 -> "pending_review"
      3 -> "needs_revision"
      4 -> "published"
      else -> ""
    }
    else -> when (val s = raw?.toString().orEmpty()) {
      "ARTICLE_STATUS_DRAFT" -> "draft"
      "ARTICLE_STATUS_PENDING_REVIEW" -> "pending_review"
      "ARTICLE_STATUS_NEEDS_REVISION" -> "needs_revision"
      "ARTICLE_STATUS_PUBLISHED" -> "published"
      else -> s
    }
  }

  /**
   * A null array gives an empty list and blank entries are dropped, so ["a", "", "b"] becomes [a,
   * b].
   */
  private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).ifBlank { null } }

  /**
   * Title and content are trimmed, and categoryId is always sent, even when empty.
   */
  private fun ArticleInput.toBody(): JSONObject = JSONObject()
    .put("title", title.trim())
    .put("content", content.trim())
    .put("categoryId", categoryId)
    .also {
      // Excerpt is sent trimmed and only when non-blank, and the cover id only when non-empty.
      // Media ids are deduplicated in first-seen order, so [x, y, x] is sent as [x, y].
      if (excerpt.trim().isNotEmpty()) it.put("excerpt", excerpt.trim())
      if (coverMediaId.isNotEmpty()) it.put("coverMediaId", coverMediaId)
      if (mediaIds.isNotEmpty()) it.put("mediaIds", JSONArray(mediaIds.distinct()))
    }

  /**
   * Deletes both the dashboard cache and the user's article rows; an empty user id deletes
   * nothing.
   */
  private suspend fun invalidateDashboard() {
    val uid = userId()
    if (uid.isEmpty()) return
    cache.dashboard.delete(uid)
    cache.articles.deleteForUser(uid)
  }

  /**
   * Cached rows lack categoryId, authorId and createdAt, so these come back empty, and the stored
   * sort key fills updatedAt.
   */
  private fun ArticleCacheEntity.toSummary() = ArticleSummary(id, title, excerpt, status, "", categoryName, "", authorName, coverMediaId, publishedAt, "", sortAt, version)

  private fun ArticleSummary.toEntity(uid: String, now: Long, sortAt: String) =
    ArticleCacheEntity(uid, id, title, excerpt, status, categoryName, authorName, coverMediaId, publishedAt, sortAt, version, now)
}
