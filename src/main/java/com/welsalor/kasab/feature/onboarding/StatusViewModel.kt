/*
 * start launches one loop in viewModelScope that fetches the profile on the IO dispatcher,
 * publishes its rejection reason and any error text, and finishes once status equals "active".
 * stop cancels that loop. Calling start again after stop, or after the loop has finished, begins a
 * fresh loop.
 */
package com.welsalor.kasab.feature.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Polls the member's own profile (fresh) every POLL_INTERVAL_MS so a status change shows up
 * on screen without a manual refresh. Stops polling itself once status reaches 'active'.
 */
class StatusViewModel(private val api: MemberApi) : ViewModel() {
    private val _rejectedReason = MutableStateFlow("")
    val rejectedReason: StateFlow<String> = _rejectedReason
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error
    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active

    private var pollJob: Job? = null

    fun start() {
        // A running job blocks a second concurrent loop, while a finished or cancelled job lets a
        // new one start.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (isActive) {
                try {
                    val profile = withContext(Dispatchers.IO) { api.getMyProfile(force = true) }
                    // A successful fetch clears the message left by an earlier failure.
                    _error.value = ""
                    _rejectedReason.value = profile.rejectedReason
                    if (profile.status == "active") {
                        _active.value = true
                        // Returning ends the coroutine, so no further fetch or delay follows.
                        return@launch
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation from stop or from viewModelScope ends the loop
                    // instead of being shown as an error.
                    throw e
                } catch (e: Exception) {
                    _error.value = e.userMessage("Gagal memuat status.")
                }
                // This also runs after a failure, so failed fetches are retried every 15 seconds.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
    }

    private companion object {
        const val POLL_INTERVAL_MS = 15_000L
    }
}
