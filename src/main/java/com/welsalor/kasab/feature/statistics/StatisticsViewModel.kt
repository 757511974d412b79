/*
 * Drives the statistics screen state: each load or refresh launches a coroutine that reads the
 * user's cached stats and sync time, shows any cache at once, then asks the repository whether
 * that cache may be served. A plain load stops there when it may; otherwise it fetches, stores and
 * publishes the result. Errors are shown only when no cache was shown.
 */
package com.welsalor.kasab.feature.statistics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.cache.CacheTtl
import com.welsalor.kasab.core.network.KasabError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Statistic screen's state holder. Follows a `cache → fetch → save` flow.
 */
class StatisticsViewModel(
    internal val repository: StatisticsRepository,
    private val userId: () -> String,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    /**
     * Private and mutable; the screen reads it only through the read-only state below.
     */
    private val _state = MutableStateFlow(StatisticsUiState())
    val state: StateFlow<StatisticsUiState> = _state

    /** Cache-first entry. */
    fun load() = start(userInitiated = false)

    /** Pull-to-refresh. */
    fun refresh() = start(userInitiated = true)

    private fun start(userInitiated: Boolean) {
        viewModelScope.launch {
            // Read on each call, so a changed user is picked up. With an empty id the cache is
            // neither read nor written, cached stays null, fresh is false, and every call fetches.
            val uid = userId()
            var synced = 0L
            var cached: MemberStatistics? = null
            if (uid.isNotEmpty()) {
                synced = withContext(ioDispatcher) { repository.syncedAt(uid) }
                cached = withContext(ioDispatcher) { repository.cached(uid) }
            }
            if (cached != null) {
                _state.value = _state.value.copy(
                    loading = false,
                    refreshing = false,
                    stats = cached,
                    updatedAt = synced,
                )
            }
            // A cache younger than 15 minutes may be served without fetching.
            val fresh = if (cached != null && uid.isNotEmpty()) {
                withContext(ioDispatcher) {
                    repository.serveCache(uid, false, CacheTtl.isFresh(synced, CacheTtl.STATS_MS))
                }
            } else {
                false
            }
            // Refresh skips this return, so it fetches even over a fresh cache.
            if (!userInitiated && fresh) return@launch

            try {
                val latest = withContext(ioDispatcher) { repository.fetch() }
                val now = CacheTtl.stamp()
                if (uid.isNotEmpty()) {
                    withContext(ioDispatcher) { repository.save(uid, latest, now) }
                    withContext(ioDispatcher) { repository.markSynced(uid) }
                }
                _state.value = _state.value.copy(false, false, "", latest, now)
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not reported as an error by the
                // catch below.
                throw cancelled
            } catch (failure: Exception) {
                // If a cache was already shown, the error is set to an empty string and the cached
                // view stays.
                _state.value = _state.value.copy(
                    loading = false,
                    refreshing = false,
                    error = if (cached == null) message(failure) else "",
                )
            }
        }
    }

    /**
     * Only a KasabError with a non-blank message is shown as is; any other failure gets the fixed
     * text.
     */
    private fun message(e: Exception): String {
        if (e is KasabError) {
            val message = e.message
            if (!message.isNullOrBlank()) {
                return e.message.toString()
            }
        }
        return "Terjadi galat. Coba lagi."
    }
}
