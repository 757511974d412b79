package com.welsalor.kasab.ui.components

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * App-wide success/error notices. View models post here; MainActivity collects [events] and shows
 * each one in its Snackbar.
 */
object AppFeedback {
    private val _events = MutableSharedFlow<FeedbackEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<FeedbackEvent> = _events.asSharedFlow()

    fun success(message: String) {
        _events.tryEmit(FeedbackEvent(message, success = true))
    }

    fun error(message: String) {
        _events.tryEmit(FeedbackEvent(message, success = false))
    }
}
