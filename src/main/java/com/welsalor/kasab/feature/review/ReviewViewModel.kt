/*
 * Holds the review screen's state in one StateFlow, always changed by copying the current
 * ReviewUiState. The queue loads on creation and again after each saved decision, and more appends
 * later pages using the stored token. Opening an item fetches its submissions, then media URLs for
 * the newest one; a decision acts on the open assignment and then clears it. Network calls run on
 * Dispatchers.IO inside viewModelScope, and other exceptions become an error text through message.
 */
package com.welsalor.kasab.feature.review

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.jobs.ReviewItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ReviewViewModel(private val api: JobsApi) : ViewModel() {
    private val _state = MutableStateFlow(ReviewUiState())
    val state: StateFlow<ReviewUiState> = _state

    init {
        load()
    }

    /**
     * With refresh false the state is left as is until the reply arrives. With refresh true,
     * loading is set only when no items are shown yet, and refreshing is derived from the previous
     * loading value. For example, an empty list with loading false gives loading true and
     * refreshing true.
     */
    fun load(refresh: Boolean = true) {
        if (refresh) {
            _state.value =
                _state.value.copy(
                    loading = _state.value.items.isEmpty(),
                    refreshing = !_state.value.loading,
                    error = ""
                )
        }
        viewModelScope.launch {
            try {
                val (items, nextToken, total) =
                    withContext(Dispatchers.IO) { api.listReviewQueue() }
                // A full load replaces the items and the paging token rather than appending.
                _state.value =
                    _state.value.copy(
                        loading = false,
                        refreshing = false,
                        items = items,
                        nextToken = nextToken,
                        total = total
                    )
            } catch (error: Exception) {
                // Cancellation is rethrown so a cleared ViewModel does not write an error into the
                // state.
                if (error is CancellationException) throw error
                _state.value =
                    _state.value.copy(loading = false, refreshing = false, error = message(error))
            }
        }
    }

    fun more() {
        val token = _state.value.nextToken
        // An empty token means there is no further page. The refreshing check keeps a second page
        // request from starting while one is pending.
        if (token.isEmpty() || _state.value.refreshing) return
        _state.value = _state.value.copy(refreshing = true)
        viewModelScope.launch {
            try {
                val (items, nextToken, total) =
                    withContext(Dispatchers.IO) { api.listReviewQueue(token) }
                // Items are read again when the reply arrives, so the page is appended to the list
                // as it is then.
                _state.value =
                    _state.value.copy(
                        refreshing = false,
                        items = _state.value.items + items,
                        nextToken = nextToken,
                        total = total
                    )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _state.value = _state.value.copy(refreshing = false, error = message(error))
            }
        }
    }

    fun open(item: ReviewItem) {
        // Earlier detail is cleared so another item's submissions never show under this
        // assignment. detailLoading is true only while the fetch runs.
        _state.value =
            _state.value.copy(
                openAssignment = item.assignmentId,
                submissions = emptyList(),
                media = emptyList(),
                detailLoading = true,
                notice = ""
            )
        viewModelScope.launch {
            try {
                val submissions =
                    withContext(Dispatchers.IO) { api.listSubmissions(item.assignmentId) }
                val media =
                    withContext(Dispatchers.IO) { api.getMediaUrls(submissions.lastOrNull()?.mediaIds.orEmpty()) }
                // A reply for an assignment that is no longer open is dropped.
                if (_state.value.openAssignment != item.assignmentId) return@launch
                _state.value =
                    _state.value.copy(
                        detailLoading = false,
                        submissions = submissions,
                        media = media
                    )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (_state.value.openAssignment != item.assignmentId) return@launch
                _state.value = _state.value.copy(detailLoading = false, error = message(error))
            }
        }
    }

    /**
     * A detail fetch still running for the closed item sees openAssignment changed and leaves the
     * state alone.
     */
    fun close() {
        _state.value =
            _state.value.copy(
                openAssignment = "",
                submissions = emptyList(),
                media = emptyList(),
                notice = ""
            )
    }

    /**
     * The note is sent with every kind, while hours is used only for a revision. A kind matching
     * no branch sends no request but still takes the success path.
     */
    fun decide(kind: String, note: String, hours: Int) {
        val assignment = _state.value.openAssignment
        // Needs an open assignment; busy blocks a second decision until the first one finishes.
        if (assignment.isEmpty() || _state.value.busy) return
        _state.value = _state.value.copy(busy = true, error = "")
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    when (kind) {
                        "approve" -> api.approveReport(assignment, note)
                        "reject" -> api.rejectReport(assignment, note)
                        "revision" -> api.requestRevision(assignment, note, hours)
                    }
                }
                _state.value =
                    _state.value.copy(
                        busy = false,
                        notice = "Review tersimpan.",
                        openAssignment = "",
                        submissions = emptyList(),
                        media = emptyList()
                    )
                // The reload starts its own coroutine and is not awaited.
                load()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _state.value = _state.value.copy(busy = false, error = message(error))
            }
        }
    }

    /**
     * Only a KasabError with a non-blank message is shown as is; any other failure gets the fixed
     * fallback text.
     */
    private fun message(error: Exception): String =
        (error as? KasabError)?.message?.takeIf { it.isNotBlank() } ?: "Terjadi galat. Coba lagi."
}
