/*
 * Loads one article through ArticlesApi and runs review actions on it, publishing the loading,
 * busy and error flags and the latest article in one StateFlow. Each action sends the loaded
 * article's version and a per-action key, and swaps in the article the API returns. Actions are
 * ignored until an article is loaded and while another is running. Errors become a message in
 * state and in AppFeedback, while coroutine cancellation is rethrown.
 */
package com.welsalor.kasab.feature.articles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.ui.components.AppFeedback
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ArticleDetailViewModel(
    private val api: ArticlesApi,
    private val articleId: String,
) : ViewModel() {
    private val _state = MutableStateFlow(ArticleDetailUiState())
    val state: StateFlow<ArticleDetailUiState> = _state

    // The action's name and its key, reused across retries of that action until it succeeds or
    // fails permanently.
    private var actionKey: Pair<String, String>? = null

    fun load() = start()

    private fun start() {
        viewModelScope.launch {
            // Loading is shown only before the first article arrives, so a repeated load keeps the
            // current article on screen while it refreshes.
            _state.value = _state.value.copy(
                loading = _state.value.article == null,
                error = "",
            )
            try {
                _state.value = _state.value.copy(loading = false, article = withContext(Dispatchers.IO) {
                    api.getArticle(articleId)
                })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The previously loaded article stays in state next to the error.
                _state.value = _state.value.copy(loading = false, error = message(error))
            }
        }
    }

    fun submitForReview() = action("Artikel diajukan untuk review.") { current, key ->
        api.submitForReview(articleId, current.summary.version, key)
    }

    fun publish() = action("Artikel diterbitkan.") { current, key ->
        api.publish(articleId, current.summary.version, key)
    }

    fun requestRevision(note: String) = action("Revisi diminta.") { current, key ->
        api.requestRevision(articleId, note, current.summary.version, key)
    }

    private fun action(
        successMessage: String,
        operation: suspend (ArticleDetail, String) -> ArticleDetail,
    ) {
        val current = _state.value.article ?: return
        // This runs before the coroutine starts, so a second tap while busy is dropped rather than
        // queued.
        if (_state.value.busy) return
        _state.value = _state.value.copy(busy = true, error = "")
        // A transient failure keeps the key, so a retry sends the same one; it is cleared only on
        // success or a non-transient KasabError. Another action takes a key of its own.
        val key = actionKey?.takeIf { it.first == successMessage }?.second
            ?: UUID.randomUUID().toString().also { actionKey = successMessage to it }
        viewModelScope.launch {
            try {
                // The version comes from the article captured when the action was called, not from
                // any later refresh.
                val updated = withContext(Dispatchers.IO) { operation(current, key) }
                actionKey = null
                _state.value = _state.value.copy(busy = false, article = updated)
                AppFeedback.success(successMessage)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // With key K, a transient failure of submitForReview keeps K, so the next
                // submitForReview sends K again, while publish creates a new key that replaces it.
                if (error is KasabError && !error.isTransient) actionKey = null
                val message = message(error)
                _state.value = _state.value.copy(busy = false, error = message)
                AppFeedback.error(message)
            }
        }
    }
}
