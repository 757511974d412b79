/*
 * Backs an article create-or-edit form with a single observable state, whose data moves from the
 * API through this view model to the UI and back. load fills in the categories and, when an
 * article id was given, the stored article. The setters, uploadImage and addCategory then edit
 * that state, and save validates it, creates or updates the article and can go on to submit it for
 * review. For an existing article, load has to succeed before save: save refuses while the
 * requested id has not yet been copied into articleId. createKey and submitKey carry keys across
 * retries of create and submit until a call succeeds or fails permanently.
 */
package com.welsalor.kasab.feature.articles

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.ui.components.AppFeedback
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ArticleFormViewModel(
    private val api: ArticlesApi,
    private val articleId: String,
    private val canManageCategories: Boolean,
) : ViewModel() {
    /**
     * requestedId keeps the id this form was opened with, and articleId is only filled once an
     * article has actually been loaded or saved.
     */
    private val _state = MutableStateFlow(ArticleFormUiState(requestedId = articleId))
    val state: StateFlow<ArticleFormUiState> = _state
    /**
     * Both keys stay null until the first attempt, and a retry reuses the same key instead of
     * generating a new one.
     */
    private var createKey: String? = null
    private var submitKey: String? = null

    fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = "")
            try {
                val categories = withContext(Dispatchers.IO) { api.listCategories(canManageCategories) }
                // An empty articleId means a new article, so only the categories are fetched and
                // detail stays null.
                val detail = if (articleId.isEmpty()) null else withContext(Dispatchers.IO) { api.getArticle(articleId) }
                _state.value = if (detail == null) _state.value.copy(
                    loading = false,
                    categories = categories,
                    categoryId = _state.value.categoryId.ifEmpty { categories.firstOrNull()?.id.orEmpty() },
                ) else _state.value.copy(
                    loading = false,
                    categories = categories,
                    articleId = detail.summary.id,
                    version = detail.summary.version,
                    title = detail.summary.title,
                    excerpt = detail.summary.excerpt,
                    content = detail.content,
                    categoryId = detail.summary.categoryId,
                    coverMediaId = detail.summary.coverMediaId,
                    mediaIds = detail.mediaIds,
                    revisionNote = detail.revisionNote,
                    permissions = detail.permissions,
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally instead of showing an
                // error.
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(loading = false, error = message(error))
            }
        }
    }

    fun setTitle(value: String) { _state.value = _state.value.copy(title = value) }
    /**
     * The excerpt is capped at 500 characters here, so state can never hold a longer one. For
     * example, a pasted 620-character excerpt is stored as its first 500.
     */
    fun setExcerpt(value: String) { _state.value = _state.value.copy(excerpt = value.take(500)) }
    fun setContent(value: String) { _state.value = _state.value.copy(content = value) }
    fun setCategory(id: String) { _state.value = _state.value.copy(categoryId = id) }
    fun setCover(mediaId: String) { _state.value = _state.value.copy(coverMediaId = mediaId) }

    fun uploadImage(context: Context, uri: Uri, cover: Boolean) {
        // uploading is set before the coroutine starts, so a second call made in the meantime
        // returns here. save also refuses while this flag is set.
        if (_state.value.uploading) return
        _state.value = _state.value.copy(uploading = true, error = "")
        viewModelScope.launch {
            try {
                val mediaId = withContext(Dispatchers.IO) { api.uploadImage(context, uri) }
                // State is read again after the suspending upload so edits typed during it are not
                // overwritten.
                val current = _state.value
                // A cover image only sets coverMediaId. Any other image appends a markdown image
                // reference to the content. In both cases the id joins mediaIds once, with
                // distinct dropping a repeat.
                _state.value = if (cover) current.copy(uploading = false, coverMediaId = mediaId, mediaIds = (current.mediaIds + mediaId).distinct()) else current.copy(
                    uploading = false,
                    content = current.content.trimEnd() + "\n\n![Gambar](jobmedia:$mediaId)\n",
                    mediaIds = (current.mediaIds + mediaId).distinct(),
                )
                AppFeedback.success(if (cover) "Sampul diunggah." else "Gambar ditambahkan.")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(uploading = false, error = message(error))
                AppFeedback.error(message(error))
            }
        }
    }

    fun addCategory(name: String, onAdded: (ArticleCategory) -> Unit) {
        viewModelScope.launch {
            try {
                val created = withContext(Dispatchers.IO) {
                    // The new category sorts after the highest existing sortOrder, or gets 1 when
                    // the list is empty.
                    val sortOrder = (_state.value.categories.maxOfOrNull { it.sortOrder } ?: 0) + 1
                    api.upsertCategory("0", name, sortOrder, true)
                }
                val current = _state.value
                // distinctBy avoids a duplicate entry if the returned category is already listed.
                // The new category also becomes the selected one.
                _state.value = current.copy(categoryId = created.id, categories = (current.categories + created).distinctBy { it.id })
                onAdded(created)
                AppFeedback.success("Kategori ditambahkan.")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(error = message(error))
                AppFeedback.error(message(error))
            }
        }
    }

    fun save(submit: Boolean, onSaved: (String) -> Unit) {
        val current = _state.value
        // Calls that arrive while a save or upload is running are dropped without any message.
        if (current.busy || current.uploading) return
        // Blocks saving an article whose load never completed, which would otherwise take the
        // create branch and make a second copy.
        if (current.requestedId.isNotEmpty() && current.articleId.isEmpty()) {
            _state.value = current.copy(error = "Muat ulang artikel sebelum menyimpan.")
            return
        }
        // The length is checked after trimming, so a title of three spaces and one letter fails.
        if (current.title.trim().length < 3) {
            _state.value = current.copy(error = "Judul minimal 3 karakter.")
            return
        }
        if (current.categoryId.isEmpty()) {
            _state.value = current.copy(error = "Pilih kategori artikel.")
            return
        }
        if (current.content.trim().isEmpty()) {
            _state.value = current.copy(error = "Isi artikel wajib diisi.")
            return
        }
        // busy is set synchronously, before launch, so the check above catches a quick second tap.
        _state.value = current.copy(busy = true, error = "")
        val input = ArticleInput(
            title = current.title,
            excerpt = current.excerpt,
            content = current.content,
            categoryId = current.categoryId,
            coverMediaId = current.coverMediaId,
            mediaIds = current.mediaIds,
        )
        viewModelScope.launch {
            try {
                val saved = withContext(Dispatchers.IO) {
                    if (current.articleId.isEmpty()) {
                        // createKey survives a failed create, so retrying sends the same key. It
                        // is cleared only after the created article has been fetched back.
                        val key = createKey ?: UUID.randomUUID().toString().also { createKey = it }
                        val id = api.createArticle(input, key)
                        api.getArticle(id).also { createKey = null }
                    } else api.updateArticle(current.articleId, input, current.version)
                }
                _state.value = _state.value.copy(
                    // A submit keeps the form busy until it ends, so a second tap can't race it.
                    busy = submit,
                    articleId = saved.summary.id,
                    version = saved.summary.version,
                    permissions = saved.permissions,
                )
                if (!submit) {
                    AppFeedback.success("Artikel tersimpan.")
                    onSaved(saved.summary.id)
                    return@launch
                }
                // The submit key is kept separately from createKey, so retrying only the submit
                // reuses its own key.
                val key = submitKey ?: UUID.randomUUID().toString().also { submitKey = it }
                // The article is already saved at this point. A submit failure leaves the saved id
                // and version in state, so retrying updates this article instead of creating
                // another.
                try {
                    val submitted = withContext(Dispatchers.IO) {
                        api.submitForReview(saved.summary.id, saved.summary.version, key)
                    }
                    submitKey = null
                    _state.value = _state.value.copy(busy = false, version = submitted.summary.version, permissions = submitted.permissions)
                    AppFeedback.success("Artikel diajukan untuk review.")
                    onSaved(saved.summary.id)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Transient KasabErrors keep the key for a retry. Any other failure discards
                    // it so the next submit starts with a new key.
                    if (error is KasabError && !error.isTransient) submitKey = null
                    _state.value = _state.value.copy(busy = false, error = "Tersimpan sebagai draf. Pengajuan gagal: ${message(error)}")
                    AppFeedback.error("Artikel tersimpan, tetapi pengajuan gagal.")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // This mirrors the submit rule above for the create key. An update failure has no
                // key, so this line has no effect then.
                if (error is KasabError && !error.isTransient) createKey = null
                _state.value = _state.value.copy(busy = false, error = message(error))
                AppFeedback.error(message(error))
            }
        }
    }
}
