/*
 * Keeps the points wallet screen's state in one StateFlow and fills it from JobsApi on the IO
 * dispatcher. Construction starts a non-forced load, and refresh forces one. A full load fetches
 * the balance, the circulation figure for staff, and the first ledger page, then replaces the
 * whole state. A failed load keeps earlier fields and falls back to cached ledger rows. loadMore
 * appends further pages using the saved token.
 */
package com.welsalor.kasab.feature.jobs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.cache.CacheTtl
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A points wallet: the user's own balance ([PointsUiState.total]); staff additionally see the
 *  circulation figure ([PointsUiState.circulating]). The ledger history is paged by token. */
class PointsViewModel(
    private val api: JobsApi,
    private val isStaff: Boolean = false,
) : ViewModel() {

    private val _state = MutableStateFlow(PointsUiState())
    val state: StateFlow<PointsUiState> = _state

    init {
        load()
    }

    fun load() = start(force = false)
    fun refresh() = start(force = true)

    private fun start(force: Boolean) {
        // Copying keeps the old rows on screen while loading and clears any earlier error before
        // the fetch starts.
        _state.value = _state.value.copy(loading = true, error = "")
        viewModelScope.launch {
            try {
                val total = withContext(Dispatchers.IO) { api.getMyPoints(force) }
                // Only staff fetch the circulation figure.
                val circulating = if (isStaff) withContext(Dispatchers.IO) { api.pointSummary() } else 0L
                // The first page is requested without a token; the token it returns is what
                // loadMore later pages from.
                val (rows, token, ledgerTotal) = withContext(Dispatchers.IO) {
                    api.listPointLedger(force = force)
                }
                _state.value = PointsUiState(
                    loading = false, total = total, circulating = circulating,
                    ledger = rows, ledgerTotal = ledgerTotal, ledgerToken = token, updatedAt = CacheTtl.stamp(),
                )
            } catch (e: CancellationException) {
                // Rethrowing lets cancellation, such as the ViewModel being cleared, end the
                // coroutine instead of showing as an error.
                throw e
            } catch (e: Exception) {
                // Fall back to the cached ledger; keep the current rows if the cache is empty.
                val (rows, stamp) = runCatching { withContext(Dispatchers.IO) { api.cachedLedger() } }
                    .getOrDefault(emptyList<LedgerRow>() to 0L)
                // updatedAt takes the cache's stamp, which is 0 when reading the cache itself
                // fails.
                _state.value = _state.value.copy(
                    loading = false, error = jobMessage(e),
                    ledger = rows.ifEmpty { _state.value.ledger }, updatedAt = stamp,
                )
            }
        }
    }

    fun loadMore() {
        val token = _state.value.ledgerToken
        // An empty token means there is no further page, and the loadingMore flag stops
        // overlapping appends of the same page.
        if (token.isEmpty() || _state.value.loadingMore) return
        _state.value = _state.value.copy(loadingMore = true)
        viewModelScope.launch {
            try {
                val (rows, next, _) = withContext(Dispatchers.IO) {
                    api.listPointLedger(token)
                }
                // The state is re-read here so that the rows append to the latest list; the total
                // returned with later pages is discarded.
                _state.value = _state.value.copy(
                    loadingMore = false, ledger = _state.value.ledger + rows, ledgerToken = next,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(loadingMore = false, error = jobMessage(e))
            }
        }
    }

}
