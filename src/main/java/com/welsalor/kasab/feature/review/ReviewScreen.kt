/*
 * Renders a review queue for member reports by collecting ReviewViewModel.state and picking one of
 * four bodies: the open report's detail pane, a centered spinner, an empty message with a retry
 * button, or a lazy list of queued reports. The list can also show notice, error and load-more
 * rows. Card taps call vm.open, and the header back either calls vm.close or leaves the screen. A
 * local dialogKind string drives the decision dialog: the detail pane sets it, and confirming
 * clears it before passing kind, note and hours to vm.decide.
 */
package com.welsalor.kasab.feature.review

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.core.util.Dates
import com.welsalor.kasab.feature.jobs.ReviewItem
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.HeaderAction
import com.welsalor.kasab.ui.components.LoadMore
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.theme.border
import com.welsalor.kasab.ui.theme.appBackground
import com.welsalor.kasab.ui.theme.primary
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary

/** List and detail of member reports awaiting review. */
@Composable
fun ReviewScreen(
    vm: ReviewViewModel,
    canManage: Boolean = true,
    onBack: () -> Unit,
    onProfile: () -> Unit,
    onCreate: () -> Unit,
) {
    // Each new ReviewUiState recomposes the screen and re-creates every remembered lambda below
    // that is keyed on state.
    val state by vm.state.collectAsState()
    // Kind of decision awaiting confirmation; null means no dialog is shown. Held with plain
    // remember, so it does not survive a configuration change.
    var dialogKind by remember { mutableStateOf<String?>(null) }
    // While a report is open the header back closes it, not the whole screen.
    val onHeaderBack = remember(state, onBack, vm) {
        {
            // Any non-empty openAssignment counts as an open report; an empty string means the
            // queue view.
            if (state.openAssignment.isNotEmpty()) {
                vm.close()
            } else {
                onBack()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground),
    ) {
        AppHeader(
            onProfile = onProfile,
            onBack = onHeaderBack,
            actions = if (canManage) {
                listOf(HeaderAction(Icons.Filled.Add, "Buat job", onCreate))
            } else {
                emptyList()
            },
        )
        ScreenTitle(
            "Antrean Review",
            subtitle = if (state.total > 0) {
                "${state.total} laporan menunggu penilaian"
            } else {
                "Laporan anggota yang menunggu penilaian"
            },
        )
        Box(modifier = Modifier.fillMaxSize()) {
            // The open-report check comes first, so the detail pane wins even while the queue is
            // loading or empty.
            if (state.openAssignment.isNotEmpty()) {
                ReportDetailPane(
                    loading = state.detailLoading,
                    submissions = state.submissions,
                    media = state.media,
                    error = state.error,
                    busy = state.busy,
                    showActions = canManage,
                    onDecide = { dialogKind = it },
                )
            } else if (state.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = primary,
                )
            } else if (state.items.isEmpty()) {
                val onRetry = remember(vm) { { vm.load() } }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Tidak ada laporan menunggu review.", color = textPrimary)
                    if (state.error.isNotEmpty()) Text(state.error, color = textMuted)
                    Spacer(Modifier.height(16.dp))
                    OutlinedButton(
                        onClick = onRetry,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("Coba Lagi") }
                }
            } else {
                // Keyed on state, so the row set is rebuilt for each new state. Rows come in this
                // order: notice, error, report cards, then load-more.
                val listContent: LazyListScope.() -> Unit = remember(state, vm) {
                    {
                        if (state.notice.isNotEmpty()) {
                            item { NoticeContent(state) }
                        }
                        if (state.error.isNotEmpty()) {
                            item { ErrorContent(state) }
                        }
                        val items = state.items
                        // Keys tie each row to its assignmentId across reloads. LazyColumn rejects
                        // duplicate keys, so two items sharing an assignmentId would fail at
                        // layout.
                        items(
                            count = items.size,
                            key = { items[it].assignmentId },
                        ) { index ->
                            ReviewItemContent(items, vm, index)
                        }
                        // A non-empty nextToken means another page can be fetched.
                        if (state.nextToken.isNotEmpty()) {
                            item { NextTokenContent(vm, state) }
                        }
                    }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = listContent,
                )
            }
        }
    }

    // Copying the delegated var into a local val allows the null check to smart-cast it to String.
    val kind = dialogKind
    if (kind != null) {
        // dialogKind is cleared before vm.decide runs, so the dialog closes at once while the
        // decision is sent with the captured kind.
        val onDecide = remember(vm, kind) {
            { note: String, hours: Int ->
                dialogKind = null
                vm.decide(kind, note, hours)
            }
        }
        // busy comes from the view model, so the dialog reflects a decision already in progress.
        ReviewDecisionDialog(
            kind = kind,
            busy = state.busy,
            onDismiss = { dialogKind = null },
            onConfirm = onDecide,
        )
    }
}

@Composable
private fun NoticeContent(state: ReviewUiState) {
    Text(state.notice, color = primaryDark)
}

@Composable
private fun ErrorContent(state: ReviewUiState) {
    ErrorBanner(state.error)
}

/** One queued report; a tap opens its detail. */
@Composable
private fun ReviewItemContent(items: List<ReviewItem>, vm: ReviewViewModel, index: Int) {
    // index is always below items.size because items() was given that count.
    val item = items[index]
    Card(
        modifier = Modifier.fillMaxWidth().clickable { vm.open(item) },
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, border),
    ) {
        Column(Modifier.padding(16.dp)) {
            // An empty title shows a placeholder, and an empty member name falls back to the
            // email.
            Text(item.jobTitle.ifEmpty { "(tanpa judul)" }, color = textPrimary, style = MaterialTheme.typography.titleSmall)
            Text(item.memberName.ifEmpty { item.memberEmail }, color = textMuted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
            // Example: pointsValue 10, revisionCount 2 and a set submittedAt give "10 poin /
            // revisi ke-2 / dikirim " plus the formatted date. With revisionCount 0 and an empty
            // submittedAt, only "10 poin" remains.
            val meta = buildString {
                append("${item.pointsValue} poin")
                if (item.revisionCount > 0) append(" / revisi ke-${item.revisionCount}")
                if (item.submittedAt.isNotEmpty()) append(" / dikirim ${Dates.format(item.submittedAt)}")
            }
            Text(meta, color = textMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun NextTokenContent(vm: ReviewViewModel, state: ReviewUiState) {
    // The spinner follows state.refreshing rather than state.loading, so the list stays visible
    // while the next page is fetched.
    LoadMore(loading = state.refreshing, onClick = { vm.more() })
}
