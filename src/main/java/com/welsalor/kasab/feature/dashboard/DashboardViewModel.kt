package com.welsalor.kasab.feature.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.cache.CacheTtl
import com.welsalor.kasab.core.cache.DashboardCacheEntity
import com.welsalor.kasab.core.network.KasabError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Inisial 1 huruf (kapital) dari kandidat pertama yang tidak kosong, atau "" bila tidak ada. */
fun initialOf(vararg candidates: String?): String {
    // Blank candidates are skipped and the pick is trimmed, so (null, "  ", " ana") gives "A".
    val picked = candidates.firstOrNull { !it.isNullOrBlank() }?.trim() ?: ""
    return picked.firstOrNull()?.toString()?.uppercase() ?: ""
}

/**
 * Dashboard state plus its local cache, exposed as one [StateFlow].
 *
 * Cache-first:
 *  - A cached snapshot is painted at once.
 *  - With no cache the spinner (`loading = true`) shows while fetching.
 *  - The network fetch is skipped when the cache is still fresh, unless the user asked for a refresh.
 */
class DashboardViewModel(
    private val repository: DashboardRepository,
    /** The signed-in user id, read at call time; empty when nobody is signed in. */
    private val userId: () -> String,
    private val isStaff: Boolean,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    private val _state = MutableStateFlow(DashboardUiState(isStaff = isStaff))
    val state: StateFlow<DashboardUiState> = _state

    /** Paints the cache, then fetches only when the cache is missing or stale. */
    fun load() = start(force = false)

    /** User-initiated refresh: always fetches and shows the header spinner. */
    fun refresh() = start(force = true)

    private fun start(force: Boolean) {
        viewModelScope.launch {
            val uid = userId()

            // With no signed-in user every cache read is skipped, so `cached` is null, `fresh` is
            // false and a fetch always follows.
            val cached = if (uid.isEmpty()) null else withContext(ioDispatcher) { repository.cached(uid) }

            // Profile name from the local profile, used for the header initial.
            val cachedName =
                if (uid.isEmpty()) "" else withContext(ioDispatcher) { repository.profileName(uid) }
            // Last cached article, used when the dashboard snapshot has none.
            val cachedArticle =
                if (uid.isEmpty()) null else withContext(ioDispatcher) { repository.cachedArticle() }

            // Show the cached snapshot at once.
            if (cached != null) {
                // Entity decoding does not read the current state, so this paint depends only on
                // the stored row.
                val cachedState = cached.toState()
                val fromCache = cachedState.copy(
                    loaded = true,
                    isStaff = isStaff,
                    latestArticle = cachedState.latestArticle ?: cachedArticle,
                    userInitial = initialOf(cachedName),
                )
                // Set before the fetch so the later `toState()` fallback keeps these cached
                // values.
                _state.value = fromCache
            } else if (cachedArticle != null) {
                // No dashboard snapshot, but the cached article can still be shown.
                _state.value = _state.value.copy(latestArticle = cachedArticle)
            }

            // Skip the network when the cache is fresh, unless the user asked for a refresh.
            val fresh = cached != null && uid.isNotEmpty() &&
                withContext(ioDispatcher) {
                    // The cache counts as fresh within 60_000 ms of `syncedAt`. For example, a row
                    // synced 30 s ago skips the fetch, while one synced 90 s ago does not.
                    repository.serveCache(uid, false, CacheTtl.isFresh(cached.syncedAt, CacheTtl.DASHBOARD_MS))
                }
            // `force` bypasses freshness, so a refresh fetches even right after a sync.
            if (!force && fresh) return@launch

            // Fetch: only show the spinner when there's nothing on screen yet.
            _state.value = _state.value.copy(
                loading = cached == null,
                refreshing = force,
                error = "",
            )

            try {
                // `toState()` below falls back to `_state.value`, which now holds the cached paint
                // or the article set above.
                val snapshot = withContext(ioDispatcher) { repository.fetch(isStaff) }
                // Taken once so the saved row and the on-screen state carry the same `syncedAt`.
                val stamp = CacheTtl.stamp()
                // Fields the snapshot lacks keep the values currently on screen.
                val merged = snapshot.toState()
                // Without a user id the result is shown but never persisted.
                if (uid.isNotEmpty()) {
                    withContext(ioDispatcher) {
                        repository.save(uid, merged, stamp)
                        repository.markSynced(uid)
                    }
                }
                _state.value = merged.copy(loaded = true, isStaff = isStaff, updatedAt = stamp)
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope stops the coroutine instead of showing an
                // error.
                throw e
            } catch (e: Exception) {
                // Cached content stays on screen, and only the loading flags and message change.
                _state.value = _state.value.copy(
                    loading = false,
                    refreshing = false,
                    error = if (e is KasabError && !e.message.isNullOrBlank()) e.message.toString()
                    else "Terjadi galat. Coba lagi.",
                )
            }
        }
    }

    /** Maps a fetched snapshot into UI state; optional fields fall back to the current state. */
    private fun DashboardSnapshot.toState(): DashboardUiState {
        // This is read at call time, so call order decides which values serve as the fallback.
        val fallback = _state.value
        return DashboardUiState(
            loading = false,
            loaded = true,
            availableJobs = availableJobs,
            myWorking = myWorking,
            myDone = myDone,
            myPoints = myPoints,
            unread = unread,
            isStaff = this@DashboardViewModel.isStaff,
            reviewQueue = reviewQueue,
            pendingMembers = pendingMembers,
            staffClosed = staffClosed,
            totalPoints = totalPoints,
            sosmedEmpty = sosmedEmpty ?: fallback.sosmedEmpty,
            sosmedMissing = sosmedMissing ?: fallback.sosmedMissing,
            latestArticle = latestArticle ?: fallback.latestArticle,
            articleTotal = articleTotal ?: fallback.articleTotal,
            userInitial = userInitial ?: fallback.userInitial,
        )
    }

    /** Decodes a persisted row back into UI state for the instant cached paint. */
    private fun DashboardCacheEntity.toState() = DashboardUiState(
        loading = false,
        loaded = true,
        availableJobs = available,
        myWorking = working,
        myDone = done,
        myPoints = myPoints,
        unread = unread,
        isStaff = this@DashboardViewModel.isStaff,
        reviewQueue = reviewQueue,
        pendingMembers = pendingMembers,
        staffClosed = staffClosed,
        totalPoints = totalPoints,
        updatedAt = syncedAt,
        sosmedMissing = DashboardCacheCodec.decodeMissing(sosmedMissing),
        latestArticle = DashboardCacheCodec.decodeArticle(latestArticle),
        articleTotal = articleTotal,
    )

}
