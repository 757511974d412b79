/*
 * Drives a screen that lists a job's assignment reports in two tabs and lets the reviewer open one
 * report and decide on it. All state lives in one immutable snapshot in `_state`, and every method
 * replaces it with a copy. Construction starts the first list fetch and the job header fetch.
 * `open` loads the opened item's submissions and then media. `decide` sends a review, clears both
 * cached lists and reloads the current tab.
 */
package com.welsalor.kasab.feature.jobs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.network.KasabError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class JobReportsViewModel(
    private val api: JobsApi,
    private val jobId: String,
) : ViewModel() {

    /**
     * Only this class writes the flow; each update reads `_state.value` afresh, so a coroutine
     * that resumes later builds on the latest snapshot, not on one captured earlier.
     */
    private val _state = MutableStateFlow(JobReportsUiState())
    val state: StateFlow<JobReportsUiState> = _state

    /**
     * Tab 0 maps to the PENDING statuses; any other value, not only 1, maps to DONE.
     */
    private fun statuses(tab: Int) = if (tab == 0) PENDING else DONE

    /**
     * The two calls launch independent coroutines, so the list and the job header may arrive in
     * either order.
     */
    init {
        load()
        loadJob()
    }

    // Merges a fetched page into the list of the given tab; when appending, items already present are skipped
    private fun applyPage(state: JobReportsUiState, tab: Int, page: AssignmentReportPage, append: Boolean): JobReportsUiState =
        if (tab == 0) {
            // With append, pending [a,b] plus page [b,c] gives [a,b,c]; without it, the page
            // replaces the list.
            val list = if (append) (state.pending + page.items.filter { a -> state.pending.none { p -> p.id == a.id } }) else page.items
            // Both counters come from every page, so the count for the other tab also refreshes.
            state.copy(pending = list, pendingToken = page.nextToken, doneCount = page.doneCount, pendingCount = page.pendingCount)
        } else {
            val list = if (append) (state.done + page.items.filter { a -> state.done.none { p -> p.id == a.id } }) else page.items
            state.copy(done = list, doneToken = page.nextToken, doneCount = page.doneCount, pendingCount = page.pendingCount)
        }

    // job title and slot counts; failures are ignored
    fun loadJob() {
        viewModelScope.launch {
            try {
                val j = withContext(Dispatchers.IO) { api.getJob(jobId) }
                _state.value = _state.value.copy(jobTitle = j.title, quota = j.quota, takenCount = j.takenCount)
            } catch (e: CancellationException) { throw e } catch (e: Exception) { }
        }
    }

    fun load() {
        // The tab is read before launching, so the reply lands in the list of the tab that was
        // asked for, even if the user switches tabs meanwhile.
        val tab = _state.value.tab
        // The full-screen `loading` flag is only set when `items` is empty; otherwise `refreshing`
        // is used.
        _state.value = _state.value.copy(
            loading = _state.value.items.isEmpty(),
            refreshing = _state.value.items.isNotEmpty(),
            error = "",
        )
        viewModelScope.launch {
            try {
                val page = withContext(Dispatchers.IO) { api.listJobAssignments(jobId, statuses(tab)) }
                _state.value = applyPage(_state.value, tab, page, append = false).copy(loading = false, refreshing = false)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, refreshing = false, error = message(e))
            }
        }
    }

    fun selectTab(tab: Int) {
        // Selecting the tab already shown does nothing, so no reload happens.
        if (tab == _state.value.tab) return
        _state.value = _state.value.copy(error = "", notice = "", tab = tab, open = null, submissions = emptyList(), media = emptyList())
        // A tab whose list is already cached is shown without a fetch; an empty one is loaded.
        if ((if (tab == 0) _state.value.pending else _state.value.done).isEmpty()) load() else _state.value = _state.value.copy(loading = false)
    }

    fun more() {
        val s = _state.value
        // `refreshing` also blocks paging while `load` runs, so two fetches never append into the
        // same list.
        if (s.nextToken.isEmpty() || s.refreshing) return
        val tab = s.tab
        _state.value = _state.value.copy(refreshing = true, error = "")
        viewModelScope.launch {
            try {
                // The token comes from the snapshot taken at the call, not from the state at
                // resume time.
                val page = withContext(Dispatchers.IO) { api.listJobAssignments(jobId, statuses(tab), s.nextToken) }
                _state.value = applyPage(_state.value, tab, page, append = true).copy(refreshing = false)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                _state.value = _state.value.copy(refreshing = false, error = message(e))
            }
        }
    }

    fun open(item: JobAssignmentItem) {
        _state.value = _state.value.copy(
            error = "",
            notice = "",
            open = item,
            detailLoading = true,
            submissions = emptyList(),
            media = emptyList(),
        )
        viewModelScope.launch {
            try {
                val subs = withContext(Dispatchers.IO) { api.listSubmissions(item.id) }
                // Media is fetched only for the last submission; with no submissions an empty id
                // list is passed.
                val media = withContext(Dispatchers.IO) {
                    api.getMediaUrls(subs.lastOrNull()?.mediaIds ?: emptyList())
                }
                // A reply for an item that is no longer open is dropped.
                if (_state.value.open?.id != item.id) return@launch
                _state.value = _state.value.copy(detailLoading = false, submissions = subs, media = media)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                if (_state.value.open?.id != item.id) return@launch
                _state.value = _state.value.copy(error = message(e), detailLoading = false)
            }
        }
    }

    fun close() {
        // Closing keeps both lists, so the tab shows again without a fetch.
        _state.value = _state.value.copy(error = "", notice = "", open = null, submissions = emptyList(), media = emptyList())
    }

    fun decide(kind: String, note: String, hours: Int) {
        // Without an open item, or while a decision is in flight, the call is ignored.
        val item = _state.value.open ?: return
        if (_state.value.busy) return
        _state.value = _state.value.copy(busy = true, error = "", notice = "")
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    when (kind) {
                        "approve" -> api.approveReport(item.id, note)
                        "reject" -> api.rejectReport(item.id, note)
                        "revision" -> api.requestRevision(item.id, note, hours)
                        else -> Unit
                    }
                }
                // Both lists and tokens are cleared, so the other tab is also refetched the next
                // time `selectTab` opens it.
                _state.value = _state.value.copy(
                    notice = "Review tersimpan.",
                    pending = emptyList(),
                    done = emptyList(),
                    pendingToken = "",
                    doneToken = "",
                    open = null,
                    submissions = emptyList(),
                    media = emptyList(),
                    busy = false,
                )
                // `load` runs after `busy` is reset and the lists are empty, so it sets `loading`
                // rather than `refreshing`.
                load()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                _state.value = _state.value.copy(busy = false, error = message(e))
            }
        }
    }

    /**
     * Only a KasabError with a non-blank message reaches the user as is; every other failure gets
     * the generic text.
     */
    private fun message(e: Exception): String =
        if (e is KasabError && !e.message.isNullOrBlank()) e.message!! else "Terjadi galat. Coba lagi."

    companion object {
        val PENDING = listOf("delegated_pending", "claim_pending", "working", "submitted", "revision")
        val DONE = listOf("completed", "rejected")
    }
}
