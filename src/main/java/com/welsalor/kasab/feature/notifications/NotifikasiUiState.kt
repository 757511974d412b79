package com.welsalor.kasab.feature.notifications

import com.welsalor.kasab.core.network.NotificationItem

/** State layar Notifikasi. */
data class NotifikasiUiState(
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String = "",
    val items: List<NotificationItem> = emptyList(),
    val token: String = "",
    val unread: Int = 0,
)
