/*
 * Renders the member reports for one job from the `JobReportsViewModel` state, switching between a
 * list mode and a detail mode depending on whether `s.open` holds a report. In list mode it shows
 * quota statistics, two tabs and a paged list whose rows call `vm.open`. In detail mode a review
 * pane appears, and choosing a decision there stores its kind in local `deciding`, which raises a
 * dialog that finally calls `vm.decide`. Back handling, both system and header, closes the detail
 * before leaving the screen.
 */
package com.welsalor.kasab.feature.jobs

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.welsalor.kasab.core.util.Dates
import com.welsalor.kasab.feature.review.ReportDetailPane
import com.welsalor.kasab.feature.review.ReviewDecisionDialog
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.EmptyState
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.HeaderAction
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.StatusBadge
import com.welsalor.kasab.ui.components.StatusTone
import com.welsalor.kasab.ui.theme.AppBackground
import com.welsalor.kasab.ui.theme.Border
import com.welsalor.kasab.ui.theme.Primary
import com.welsalor.kasab.ui.theme.PrimaryContainer
import com.welsalor.kasab.ui.theme.PrimaryDark
import com.welsalor.kasab.ui.theme.TextMuted
import com.welsalor.kasab.ui.theme.TextPrimary

/**
 * Daftar laporan anggota untuk sebuah job, dengan dua tab (Laporan Anggota /
 * Laporan Selesai) dan lembar detail untuk meninjau laporan yang dikirim.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JobReportsScreen(
    vm: JobReportsViewModel,
    canManage: Boolean = true,
    onBack: () -> Unit,
    onProfile: () -> Unit
) {
    // Each new state emission recomposes the screen, and every branch below reads from this one
    // snapshot.
    val s by vm.state.collectAsState()
    // Holds the decision kind passed from the detail pane's `onDecide`, and null means no dialog
    // is shown; `remember` keeps it across recompositions only, not across activity recreation.
    var deciding by remember { mutableStateOf<String?>(null) }
    // System back is intercepted only while a detail is open, so it closes the detail; otherwise
    // back falls through to normal navigation.
    BackHandler(enabled = s.open != null) { vm.close() }
    // `s` is a delegated value, so copying `open` into a local lets the `else` branch below use it
    // as non-null.
    val open = s.open

    Column(Modifier.fillMaxSize().background(AppBackground)) {
        // The header back arrow follows the same rule as the BackHandler, and the refresh action
        // is offered only in list mode.
        AppHeader(
            onProfile = onProfile,
            onBack = { if (open != null) vm.close() else onBack() },
            actions = if (open == null) listOf(
                HeaderAction(Icons.Filled.Refresh, "Muat ulang") { vm.load() }
            ) else emptyList()
        )

        if (open == null) {
            ScreenTitle(
                title = "Laporan Anggota",
                subtitle = s.jobTitle.ifEmpty { "Pantau laporan dan selesaikan review" },
            )
            StatsRow(s)
            // Tab indices 0 and 1 are the only ones handled; the view model receives the index
            // through `selectTab` and the empty-state copy below reads `s.tab`.
            PrimaryTabRow(
                selectedTabIndex = s.tab,
                containerColor = AppBackground,
                contentColor = PrimaryDark
            ) {
                Tab(selected = s.tab == 0, onClick = { vm.selectTab(0) },
                    text = { Text("Laporan Anggota", fontWeight = FontWeight.Bold, fontSize = 12.sp) })
                Tab(selected = s.tab == 1, onClick = { vm.selectTab(1) },
                    text = { Text("Laporan Selesai", fontWeight = FontWeight.Bold, fontSize = 12.sp) })
            }
            Box(Modifier.fillMaxSize()) {
                // Order matters here: loading hides everything, a full-page error appears only
                // when there are no items, and with items present the error is shown inline at the
                // top of the list instead.
                when {
                    s.loading -> LoadingState()
                    s.error.isNotEmpty() && s.items.isEmpty() -> Column(Modifier.padding(16.dp)) {
                        ErrorBanner(s.error, onRetry = vm::load)
                    }
                    // Reached when not loading and either there is no error or there is nothing
                    // else to show, so any notice is placed above the tab-specific empty message.
                    s.items.isEmpty() -> Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        if (s.notice.isNotEmpty()) {
                            Text(s.notice, color = PrimaryDark)
                            Spacer(Modifier.height(8.dp))
                        }
                        EmptyState(
                            title = if (s.tab == 0) "Belum ada laporan." else "Belum ada laporan selesai.",
                            message = if (s.tab == 0) "Laporan anggota akan muncul di sini."
                            else "Laporan yang sudah direview muncul di sini."
                        )
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(onClick = vm::load, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                            Text("Muat ulang", fontWeight = FontWeight.Bold)
                        }
                    }
                    else -> LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        if (s.notice.isNotEmpty()) item { Text(s.notice) }
                        if (s.error.isNotEmpty()) item { ErrorBanner(s.error, onRetry = vm::load) }
                        // Item ids are used as lazy-list keys, so they must be unique within
                        // `s.items`; Compose rejects duplicate keys.
                        items(s.items, key = { it.id }) { a -> ReportRow(a) { vm.open(a) } }
                        // A non-empty `nextToken` signals that another page exists, and `vm.more`
                        // is expected to extend `s.items`.
                        if (s.nextToken.isNotEmpty()) {
                            // load more sederhana: tampilkan tombol
                            item {
                                OutlinedButton(
                                    onClick = { vm.more() },
                                    enabled = !s.loading,
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text("Muat lebih banyak")
                                }
                            }
                        }
                    }
                }
            }
        } else {
            ScreenTitle(
                title = "Detail Laporan",
                subtitle = open.memberName.ifEmpty { open.memberEmail },
            )
            ReportDetailPane(
                loading = s.detailLoading, submissions = s.submissions, media = s.media,
                error = s.error, busy = s.busy, showActions = canManage && open.status == "submitted",
                assignmentStatus = open.status, onDecide = { deciding = it }
            )
        }
    }

    // On confirm, `deciding` is cleared before `vm.decide` runs with the stored kind plus the note
    // and hours entered; dismissing only clears it.
    deciding?.let { kind ->
        ReviewDecisionDialog(kind, s.busy, { deciding = null }) { note, hours ->
            deciding = null
            vm.decide(kind, note, hours)
        }
    }
}

/**
 * Three equal-width tiles built from the quota and taken counts in the state.
 */
@Composable
private fun StatsRow(s: JobReportsUiState) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A quota of zero or less is shown as "-" rather than a number.
        ReportStat("Total kuota", if (s.quota > 0) s.quota.toString() else "-", Modifier.weight(1f))
        ReportStat("Sudah diambil", s.takenCount.toString(), Modifier.weight(1f))
        // The remaining count is clamped at zero, so quota 10 with 4 taken shows 6, while quota 0
        // with 3 taken shows 0 instead of -3.
        ReportStat("Belum diambil", (s.quota - s.takenCount).coerceAtLeast(0).toString(), Modifier.weight(1f))
    }
}

@Composable
private fun ReportStat(label: String, value: String, modifier: Modifier = Modifier) {
    // The fixed height plus the weighted spacer pins the value to the top and the label to the
    // bottom, so all tiles line up.
    Column(
        modifier
            .height(84.dp)
            .background(PrimaryContainer, MaterialTheme.shapes.medium)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // Kept to one line with an ellipsis so long values cannot break the fixed tile height.
        Text(value, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.weight(1f))
        Text(label, style = MaterialTheme.typography.bodySmall, color = TextPrimary, maxLines = 1)
    }
}

@Composable
private fun ReportRow(item: JobAssignmentItem, onClick: () -> Unit) {
    // The whole card is the tap target, and in `JobReportsScreen` that tap opens the detail for
    // this assignment.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, Border)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Shows the name, or the email when the name is empty; the second line repeats
                    // the email only when both are present, so it never appears twice.
                    Text(item.memberName.ifEmpty { item.memberEmail }, color = TextPrimary, style = MaterialTheme.typography.titleSmall)
                    if (item.memberName.isNotEmpty() && item.memberEmail.isNotEmpty()) {
                        Text(item.memberEmail, style = MaterialTheme.typography.bodySmall, color = TextMuted)
                    }
                }
                // Label and colour tone both come from the raw status string.
                StatusBadge(StatusLabels.assignment(item.status), StatusTone.assignmentTone(item.status))
            }
            Spacer(Modifier.height(6.dp))
            // The submission time line is skipped entirely when the assignment has never been
            // submitted.
            if (item.lastSubmittedAt.isNotEmpty()) {
                Text("Dikirim: ${Dates.format(item.lastSubmittedAt)}", style = MaterialTheme.typography.bodySmall, color = TextMuted)
            }
            // Joins the present parts with " / ", so points 50, revision 2 and duration 0 yield
            // "50 poin / revisi ke-2".
            val meta = buildString {
                append("${item.pointsSnapshot} poin")
                if (item.revisionCount > 0) append(" / revisi ke-${item.revisionCount}")
                if (item.workDurationMinutes > 0) append(" / ${item.workDurationMinutes} menit")
            }
            Text(meta, style = MaterialTheme.typography.bodySmall, color = TextMuted)
        }
    }
}
