/*
 * Renders the notifications screen from the view model's state flow, collected as Compose state so
 * each new state value recomposes it. The layout runs top to bottom with early exits: header and
 * title always show, a loading state replaces everything below, then come the unread summary row,
 * an optional error banner, and either an empty message or the list. User actions go back to the
 * view model: tapping a row calls markRead with that item, the header button calls markAllRead,
 * retry calls load and the footer calls loadMore. NotificationRow draws one item, styled by its
 * read flag.
 */
package com.welsalor.kasab.feature.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.core.network.NotificationItem
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.BadgeTone
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.EmptyState
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.LoadMore
import com.welsalor.kasab.ui.components.StatusBadge
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.surfaceVariant
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary
import androidx.compose.runtime.collectAsState

@Composable
fun NotifikasiScreen(vm: NotifikasiViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    Column(Modifier.fillMaxSize()) {
        // The profile action is hidden here, so its click handler is left as a no-op.
        AppHeader(onProfile = {}, onBack = onBack, showProfile = false, actions = emptyList())
        ScreenTitle("Notifikasi", subtitle = "Pemberitahuan terbaru untuk Anda")
        // While loading is true nothing below is drawn, not even an error or items already held;
        // return@Column leaves only the outer Column's lambda, so header and title stay.
        if (state.loading) { LoadingState(); return@Column }

        Column(Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.md)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Notifikasi", style = MaterialTheme.typography.titleMedium, color = textPrimary)
                // The badge and the mark-all button share the unread > 0 test, so with 3 unread
                // both appear and with 0 neither does.
                if (state.unread > 0) { Spacer(Modifier.width(Spacing.sm)); StatusBadge("${state.unread} belum dibaca", BadgeTone.Warn) }
                // The weighted spacer takes the leftover width, pushing the mark-all button to the
                // row's end.
                Spacer(Modifier.weight(1f))
                if (state.unread > 0) TextButton(onClick = vm::markAllRead) { Text("Tandai semua dibaca") }
            }
        }
        // The banner shows whenever error is non-empty, above either the empty message or the
        // list, and its retry reloads through load.
        if (state.error.isNotEmpty()) Column(Modifier.padding(horizontal = Spacing.lg)) { ErrorBanner(state.error, onRetry = vm::load) }
        // Returning here also skips the load-more row, so it never appears when the list is
        // empty, even with a next-page token set. The error banner above still shows.
        if (state.items.isEmpty()) { EmptyState("Belum ada notifikasi.", message = "Pemberitahuan job dan akun akan muncul di sini."); return@Column }

        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = Spacing.lg, vertical = Spacing.sm), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // Rows are keyed by id, so ids must be unique in the list; LazyColumn throws on a
            // duplicate key.
            items(state.items, key = { it.id }) { item ->
                NotificationRow(item, onClick = { vm.markRead(item) })
            }
            // The footer exists only while a non-empty next-page token is held, and gets the
            // loadingMore flag with the loadMore callback.
            if (state.token.isNotEmpty()) item { LoadMore(state.loadingMore, vm::loadMore) }
        }
    }
}

@Composable
private fun NotificationRow(item: NotificationItem, onClick: () -> Unit) {
    // Unread items get the surfaceVariant background and read ones the theme surface.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = if (item.read) MaterialTheme.colorScheme.surface else surfaceVariant) {
        Row(Modifier.padding(Spacing.lg), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank title, empty or whitespace only, falls back to the item's type, so title
                // "  " with type "job" shows "job".
                Text(item.title.ifBlank { item.type }, style = MaterialTheme.typography.bodyMedium, fontWeight = if (item.read) FontWeight.Normal else FontWeight.SemiBold, color = textPrimary)
                Spacer(Modifier.height(2.dp))
                Text(if (item.read) "Sudah dibaca" else "Ketuk untuk menandai sudah dibaca", style = MaterialTheme.typography.labelSmall, color = textMuted)
            }
            // The "Baru" badge appears only for unread items, set apart by a spacer from the
            // weighted text column.
            if (!item.read) { Spacer(Modifier.width(Spacing.sm)); StatusBadge("Baru", BadgeTone.Warn) }
        }
    }
}
