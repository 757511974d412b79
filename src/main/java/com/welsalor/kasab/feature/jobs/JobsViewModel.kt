/*
 * Drives a jobs screen by holding one JobsUiState in a StateFlow that the UI observes and only
 * this class writes. Construction starts a fetch that loads the first page of all three lists one
 * after another on the IO dispatcher, then replaces the whole state. loadMore appends the next
 * page of a single list, using the token stored from that list's previous response. Both paths
 * rethrow cancellation and turn other failures into an error message, which clearError empties
 * again.
 */
package com.welsalor.kasab.feature.jobs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Jobs screen. Three server-filtered tabs, each paged by a client-kept token:
 * - Available: ListJobs(status=available).
 * - Pending and done: ListMyAssignments with the pending and done status labels.
 */
class JobsViewModel(private val api: JobsApi) : ViewModel() {

    private val _state = MutableStateFlow(JobsUiState())
    /**
     * Exposed read-only, so every change goes through the methods below.
     */
    val state: StateFlow<JobsUiState> = _state

    /**
     * Runs in the constructor, so the first pages start loading as soon as the view model exists,
     * before any UI collects state.
     */
    init { load() }

    fun load() = fetch(refreshing = false)
    fun refresh() = fetch(refreshing = true)
    fun clearError() { _state.value = _state.value.copy(error = "") }

    /**
     * Loads the next page of one tab.
     *
     * @param tab The tab to load more for (0=available, 1=pending, otherwise done).
     */
    @Suppress("TooGenericExceptionCaught")
    fun loadMore(tab: Int) {
        val token = when (tab) {
            0 -> _state.value.availableToken
            1 -> _state.value.pendingToken
            else -> _state.value.doneToken
        }
        // An empty token stops paging for that tab. loadingMore is one flag shared by all tabs, so
        // while any page request runs, further calls for any tab return without effect.
        if (token.isEmpty() || _state.value.loadingMore) return
        // Set before launching, so a second call made before the coroutine starts already sees the
        // flag.
        _state.value = _state.value.copy(loadingMore = true)
        viewModelScope.launch {
            try {
                when (tab) {
                    0 -> {
                        val p = withContext(Dispatchers.IO) {
                            api.listJobs(
                                statuses = listOf("available"),
                                pageToken = token,
                                onlyTakeableByMe = true,
                            )
                        }
                        // Reads _state.value again after the IO call, so changes made while
                        // waiting are kept. Items are appended: 20 shown plus a page of 20 gives
                        // 40.
                        _state.value = _state.value.copy(
                            loadingMore = false,
                            available = _state.value.available + p.items,
                            availableToken = p.nextToken,
                        )
                    }
                    1 -> {
                        val p = withContext(Dispatchers.IO) {
                            api.listMyAssignments(
                                statuses = StatusLabels.PENDING_ASSIGNMENTS.toList(),
                                pageToken = token,
                            )
                        }
                        _state.value = _state.value.copy(
                            loadingMore = false,
                            pending = _state.value.pending + p.items,
                            pendingToken = p.nextToken,
                        )
                    }
                    else -> {
                        val p = withContext(Dispatchers.IO) {
                            api.listMyAssignments(
                                statuses = StatusLabels.DONE_ASSIGNMENTS.toList(),
                                pageToken = token,
                            )
                        }
                        _state.value = _state.value.copy(
                            loadingMore = false,
                            done = _state.value.done + p.items,
                            doneToken = p.nextToken,
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not shown as an error message.
                throw e
            } catch (e: Exception) {
                // The stored token is left unchanged, so once loadingMore is cleared a later call
                // can retry the same page.
                _state.value = _state.value.copy(
                    loadingMore = false,
                    error = jobMessage(e),
                )
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun fetch(refreshing: Boolean) {
        // The full-screen loading flag is set only on a non-refresh load when both the available
        // and pending lists are empty. For example, a load with 5 available items already shown
        // sets no spinner. Any earlier error is cleared up front.
        _state.value = _state.value.copy(
            loading = !refreshing && _state.value.available.isEmpty() && _state.value.pending.isEmpty(),
            refreshing = refreshing,
            error = "",
        )
        viewModelScope.launch {
            try {
                // The three requests run in sequence. If any one throws, none of the results is
                // applied.
                val available = withContext(Dispatchers.IO) {
                    api.listJobs(
                        statuses = listOf("available"),
                        onlyTakeableByMe = true,
                    )
                }
                val pending = withContext(Dispatchers.IO) {
                    api.listMyAssignments(
                        statuses = StatusLabels.PENDING_ASSIGNMENTS.toList(),
                    )
                }
                val done = withContext(Dispatchers.IO) {
                    api.listMyAssignments(
                        statuses = StatusLabels.DONE_ASSIGNMENTS.toList(),
                        force = refreshing, // pull-to-refresh flushes the cache
                    )
                }
                // Built fresh instead of copied, so the fields not set here take JobsUiState's
                // defaults. Each list and token restarts from its first page, which drops pages
                // that loadMore appended.
                _state.value = JobsUiState(
                    loading = false,
                    available = available.items,
                    availableTotal = available.total,
                    availableToken = available.nextToken,
                    pending = pending.items,
                    pendingTotal = pending.total,
                    pendingToken = pending.nextToken,
                    done = done.items,
                    doneTotal = done.total,
                    doneToken = done.nextToken,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Keeps the lists already shown. Only the flags are cleared and the message is
                // set.
                _state.value = _state.value.copy(
                    loading = false,
                    refreshing = false,
                    error = jobMessage(e),
                )
            }
        }
    }
}
