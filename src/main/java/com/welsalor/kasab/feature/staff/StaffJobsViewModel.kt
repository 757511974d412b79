/*
 * Keeps the state of a staff job screen, which shows two paged lists (active statuses and done
 * statuses) fetched from JobsApi with one shared set of filters, plus client and category lookups
 * from StaffApi. Loading, refreshing, loading more and every filter change all go through fetch.
 * Each fetch bumps fetchSeq, and only the coroutine holding the latest number may write state. A
 * non-blank job ID skips the lists and looks up that one job instead. Query and job ID edits wait
 * 350 ms before fetching; other filter changes fetch at once.
 */
package com.welsalor.kasab.feature.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.feature.jobs.JobItem
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.jobs.Page
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StaffJobsViewModel(
    private val api: JobsApi,
    private val staffApi: StaffApi,
) : ViewModel() {

    private val _state = MutableStateFlow(StaffJobsUiState())
    val state: StateFlow<StaffJobsUiState> = _state

    // Bumped on every fetch; results of older fetches are discarded.
    private var fetchSeq = 0
    /**
     * Blocks overlapping loadMore calls. Only the finally block of the newest fetch clears it, so
     * a superseded append cannot release it early.
     */
    private var loadingMore = false
    /**
     * The pending delayed fetch. Each filter change cancels it, so only the last edit within 350
     * ms triggers a request.
     */
    private var debounceJob: Job? = null

    init { load() }

    fun load() = fetch(false)
    fun refresh() = fetch(false, isRefreshing = true)

    fun loadMore() {
        if (loadingMore) return
        // Both tokens empty means neither list has another page. A job ID lookup also clears both
        // tokens.
        if (_state.value.activeToken.isEmpty() && _state.value.doneToken.isEmpty()) return
        loadingMore = true
        fetch(true)
    }

    fun setQuery(value: String) = updateFilters(debounce = true) { it.copy(query = value) }
    fun setClient(id: String, name: String) = updateFilters { it.copy(clientId = id, clientName = name) }
    fun setCategory(id: String) = updateFilters { it.copy(categoryId = id) }
    fun setDates(from: String, to: String) = updateFilters { it.copy(dateFrom = from, dateTo = to) }
    fun setJobId(value: String) = updateFilters(debounce = true) { it.copy(jobId = value) }
    fun resetFilters() = updateFilters { StaffJobsFilters() }

    /**
     * Filters change in state right away so the UI shows the new value. Any pending debounced
     * fetch is cancelled even when this change fetches immediately, which avoids a second,
     * redundant fetch.
     */
    private fun updateFilters(debounce: Boolean = false, block: (StaffJobsFilters) -> StaffJobsFilters) {
        _state.value = _state.value.copy(filters = block(_state.value.filters))
        debounceJob?.cancel()
        if (debounce) {
            debounceJob = viewModelScope.launch {
                delay(350)
                fetch(false)
            }
        } else {
            fetch(false)
        }
    }

    /**
     * A failure in either call becomes an empty list, so lookups never fail the fetch. An empty
     * result leaves base empty, so the next fetch tries again.
     */
    private suspend fun loadLookups(filters: StaffJobsFilters, current: StaffJobsUiState): StaffJobsUiState {
        val loadedClients = withContext(Dispatchers.IO) {
            runCatching { staffApi.listClients("").first }.getOrDefault(emptyList())
        }
        val loadedCategories = withContext(Dispatchers.IO) {
            runCatching { staffApi.listJobCategories() }.getOrDefault(emptyList())
        }
        // Keep the selected client visible even if it is not in the loaded list.
        val clients = if (filters.clientId.isEmpty() || loadedClients.any { it.id == filters.clientId }) {
            loadedClients
        } else {
            // For example, a selected clientId "c9" that is missing from the loaded clients is
            // appended with its stored name, or with the fallback label if the name is empty.
            loadedClients + ClientItem(filters.clientId, filters.clientName.ifEmpty { "Klien terpilih" }, "", "", "", isActive = true, jobCount = 0, version = 0)
        }
        return current.copy(clients = clients, categories = loadedCategories)
    }

    private fun fetch(append: Boolean, isRefreshing: Boolean = false) {
        // The captured number is compared with fetchSeq after each suspension point.
        val seq = ++fetchSeq
        if (!append) {
            // The loading flag is set only when both lists are empty, so existing rows stay on
            // screen during a refetch. Appends leave the flags alone.
            _state.value = _state.value.copy(
                loading = _state.value.activeJobs.isEmpty() && _state.value.doneJobs.isEmpty(),
                refreshing = isRefreshing,
                error = "",
            )
        }
        viewModelScope.launch {
            try {
                val filters = _state.value.filters
                // A failed getJob is treated as not found. A found job goes into the list matching
                // its status. If its status is in neither list, both lists end up empty with no
                // error. Both tokens are cleared, so loadMore does nothing.
                if (filters.jobId.isNotBlank()) {
                    val job = withContext(Dispatchers.IO) {
                        runCatching { api.getJob(filters.jobId.trim()) }.getOrNull()
                    }
                    if (seq != fetchSeq) return@launch
                    _state.value = _state.value.copy(
                        loading = false,
                        refreshing = false,
                        error = if (job == null) "Job dengan ID tersebut tidak ditemukan." else "",
                        activeJobs = job?.takeIf { it.status in ACTIVE_STATUSES }?.let { listOf(it) }.orEmpty(),
                        doneJobs = job?.takeIf { it.status in DONE_STATUSES }?.let { listOf(it) }.orEmpty(),
                        activeToken = "",
                        doneToken = "",
                    )
                    return@launch
                }

                // Loading more skips a list that has no further page; fetching it again would start
                // from its first page and append its jobs twice.
                val active = if (append && _state.value.activeToken.isEmpty()) Page<JobItem>(emptyList(), "", 0) else withContext(Dispatchers.IO) {
                    api.listJobs(
                        statuses = ACTIVE_STATUSES,
                        pageToken = if (append) _state.value.activeToken else "",
                        query = filters.query,
                        clientId = filters.clientId,
                        categoryId = filters.categoryId,
                        dateFrom = filters.dateFrom,
                        dateTo = filters.dateTo,
                    )
                }
                val done = if (append && _state.value.doneToken.isEmpty()) Page<JobItem>(emptyList(), "", 0) else withContext(Dispatchers.IO) {
                    api.listJobs(
                        statuses = DONE_STATUSES,
                        pageToken = if (append) _state.value.doneToken else "",
                        query = filters.query,
                        clientId = filters.clientId,
                        categoryId = filters.categoryId,
                        dateFrom = filters.dateFrom,
                        dateTo = filters.dateTo,
                    )
                }
                // Both pages are requested one after the other. If a newer fetch began meanwhile,
                // these results are dropped.
                if (seq != fetchSeq) return@launch
                // A fresh fetch replaces the lists and an append extends them. A skipped list's
                // placeholder page has an empty token, which keeps that list marked as finished.
                val base = _state.value.copy(
                    loading = false,
                    refreshing = false,
                    error = "",
                    activeJobs = if (append) _state.value.activeJobs + active.items else active.items,
                    doneJobs = if (append) _state.value.doneJobs + done.items else done.items,
                    activeToken = active.nextToken,
                    doneToken = done.nextToken,
                )
                val next = if (base.clients.isEmpty() || base.categories.isEmpty()) {
                    loadLookups(filters, base)
                } else {
                    base
                }
                // loadLookups suspends, so staleness is checked again.
                if (seq != fetchSeq) return@launch
                _state.value = next
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not shown as an error.
                throw e
            } catch (e: Exception) {
                // Errors from stale fetches are ignored, and any lists already loaded are kept.
                if (seq == fetchSeq) {
                    _state.value = _state.value.copy(loading = false, refreshing = false, error = e.message())
                }
            } finally {
                if (seq == fetchSeq) loadingMore = false
            }
        }
    }

    /**
     * Only a KasabError with a non-blank message is shown; any other exception gets the generic
     * text.
     */
    private fun Exception.message(): String = (this as? KasabError)?.message?.takeIf { it.isNotBlank() }
        ?: "Terjadi galat. Coba lagi."

    /**
     * These statuses are sent to listJobs and also decide which list a single looked-up job goes
     * into.
     */
    private companion object {
        val ACTIVE_STATUSES = listOf("available", "pending_approval", "draft", "needs_revision", "rejected")
        val DONE_STATUSES = listOf("closed", "cancelled")
    }
}
