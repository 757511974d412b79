package com.welsalor.kasab.feature.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.core.network.NotificationApi
import com.welsalor.kasab.core.network.NotificationItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** In-app inbox: list, unread count and read actions. */
class NotifikasiViewModel(
    private val notificationApi: NotificationApi,
) : ViewModel() {

    private val _state = MutableStateFlow(NotifikasiUiState())
    val state: StateFlow<NotifikasiUiState> = _state

    init {
        load()
    }

    fun load() {
        _state.value = _state.value.copy(loading = true, error = "")
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { notificationApi.listNotifications() }
                val unread = withContext(Dispatchers.IO) { notificationApi.getUnreadCount() }
                // The whole state is replaced, which also clears loadingMore.
                _state.value =
                    NotifikasiUiState(loading = false, items = res.first, token = res.second, unread = unread)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so that cancelling the scope is not shown as an error.
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = friendly(e))
            }
        }
    }

    fun loadMore() {
        val tok = _state.value.token
        // An empty token means there are no more pages. The loadingMore flag stops a second
        // request from appending the same page twice.
        if (tok.isEmpty() || _state.value.loadingMore) return
        _state.value = _state.value.copy(loadingMore = true)
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { notificationApi.listNotifications(tok) }
                _state.value = _state.value.copy(
                    loadingMore = false,
                    items = _state.value.items + res.first,
                    token = res.second,
                )
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(loadingMore = false, error = "Terjadi galat. Coba lagi.")
            }
        }
    }

    /** Optimistic: mark one read (if unread), then call. */
    fun markRead(item: NotificationItem) {
        if (item.read) return
        val s = _state.value
        _state.value = s.copy(
            items = s.items.map { if (it.id == item.id) it.copy(read = true) else it },
            unread = (s.unread - 1).coerceAtLeast(0),
        )
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { notificationApi.markRead(ids = listOf(item.id)) }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Reverts this item and the count on the current state, so other marks and pages
                // loaded meanwhile stay, and adds the error.
                val c = _state.value
                _state.value = c.copy(
                    items = c.items.map { if (it.id == item.id) it.copy(read = false) else it },
                    unread = c.unread + 1,
                    error = friendly(e),
                )
            }
        }
    }

    fun markAllRead() {
        val ids = _state.value.items.filter { !it.read }.map { it.id }
        // The count may cover items on pages not loaded yet, so the call still runs when every
        // loaded item is read but the count is above zero.
        if (ids.isEmpty() && _state.value.unread == 0) return
        val s = _state.value
        _state.value = s.copy(
            items = s.items.map { it.copy(read = true) },
            unread = 0,
        )
        viewModelScope.launch {
            try {
                // Marks everything on the server, not only the loaded ids.
                withContext(Dispatchers.IO) { notificationApi.markRead(all = true) }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                _state.value = s.copy(error = friendly(e))
            }
        }
    }

    private fun friendly(e: Exception): String = when (e) {
        is KasabError -> if (e.message.isNullOrBlank()) "Terjadi galat. Coba lagi." else e.message.toString()
        else -> "Terjadi galat. Coba lagi."
    }
}
