/*
 * Keeps the article list screen's state in one StateFlow and fills it with pages from ArticlesApi,
 * fetched on the IO dispatcher. load and refresh replace the list with a first page, and refresh
 * also bypasses the cache. loadMore appends the page named by nextToken. Each request reads the
 * trimmed query when it runs.
 */
package com.welsalor.kasab.feature.articles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ArticleListViewModel(private val api: ArticlesApi) : ViewModel() {
    private val _state = MutableStateFlow(ArticleListUiState())
    val state: StateFlow<ArticleListUiState> = _state

    // The page request in flight. A load or refresh cancels it, so its page never lands on the
    // new list.
    private var moreJob: Job? = null

    fun load() = start(false)

    fun refresh() = start(true)

    fun setQuery(query: String) {
        // An equal query leaves state untouched. A new query is only stored here and is used by
        // the next load, refresh or loadMore.
        if (_state.value.query == query) return
        _state.value = _state.value.copy(query = query)
    }

    private fun start(refreshing: Boolean) {
        moreJob?.cancel()
        viewModelScope.launch {
            // loading is set only when the list is empty, so a refresh over existing items shows
            // just refreshing. Clearing loadingMore matters because a cancelled page job rethrows
            // without resetting it, and loadMore would otherwise stay blocked.
            _state.value = _state.value.copy(
                loading = _state.value.items.isEmpty(),
                refreshing = refreshing,
                loadingMore = false,
                error = "",
            )
            try {
                val page = withContext(Dispatchers.IO) {
                    api.listArticles(
                        query = _state.value.query.trim(),
                        bypassCache = refreshing,
                    )
                }
                // Items are replaced, not appended, and the new nextToken becomes the starting
                // point for loadMore.
                _state.value = _state.value.copy(
                    items = page.items,
                    nextToken = page.nextToken,
                    total = page.total,
                    loading = false,
                    refreshing = false,
                )
            } catch (error: CancellationException) {
                // Rethrown so that cancellation never shows up as an error message in state.
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    refreshing = false,
                    error = message(error),
                )
            }
        }
    }

    fun loadMore() {
        val token = _state.value.nextToken
        // An empty token means there is no further page. The loadingMore check keeps a second page
        // request from starting while one is running.
        if (token.isEmpty() || _state.value.loadingMore) return
        moreJob = viewModelScope.launch {
            _state.value = _state.value.copy(loadingMore = true, error = "")
            try {
                val page = withContext(Dispatchers.IO) {
                    api.listArticles(
                        query = _state.value.query.trim(),
                        pageToken = token,
                    )
                }
                _state.value = _state.value.copy(
                    items = (_state.value.items + page.items).distinctBy { it.id },
                    nextToken = page.nextToken,
                    loadingMore = false,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(loadingMore = false, error = message(error))
            }
        }
    }
}
