/*
 * Shows a three-tab list of available jobs, in-progress assignments and finished assignments, all
 * read from JobsViewModel's state flow, and keeps reminder schedules in step with the in-progress
 * list. HomeScreen collects the state once and uses the saved tab index to pick which list to
 * draw. Taps go to onOpenJob with a job id; assignment cards pass their jobId, not their own id.
 * Refresh, retry, closing the error and paging all call back into the view model. The current
 * tab's page token decides whether a load-more button appears, and the private cards below only
 * format the fields of the item they get.
 */
package com.welsalor.kasab.feature.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.core.calendar.AssignmentSchedule
import com.welsalor.kasab.core.calendar.ScheduleEntry
import com.welsalor.kasab.core.util.Dates
import com.welsalor.kasab.feature.jobs.AssignmentItem
import com.welsalor.kasab.feature.jobs.JobItem
import com.welsalor.kasab.feature.jobs.JobsUiState
import com.welsalor.kasab.feature.jobs.JobsViewModel
import com.welsalor.kasab.feature.jobs.StatusLabels
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.EmptyState
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.HeaderAction
import com.welsalor.kasab.ui.components.LoadMore
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.StatusBadge
import com.welsalor.kasab.ui.components.StatusTone
import com.welsalor.kasab.ui.theme.AppBackground
import com.welsalor.kasab.ui.theme.Border
import com.welsalor.kasab.ui.theme.Primary
import com.welsalor.kasab.ui.theme.PrimaryDark
import com.welsalor.kasab.ui.theme.TextMuted
import com.welsalor.kasab.ui.theme.TextPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Entry composable for the screen. The tab order 0 = available, 1 = pending, 2 = done is fixed
 * here and must match the tab labels, the list branch and the token choice below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    vm: JobsViewModel,
    initialTab: Int = 0,
    onOpenJob: (String) -> Unit,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenNotifications: () -> Unit,
    isStaff: Boolean = false,
) {
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // rememberSaveable keeps the chosen tab through recomposition and state restoration, so
    // initialTab only sets the first value. coerceIn turns an index of 5 into 2 and -1 into 0, so
    // the when branches always get a known tab.
    var tab by rememberSaveable { mutableIntStateOf(initialTab.coerceIn(0, 2)) }

    // Jadwalkan pengingat untuk job yang sedang dikerjakan (status masih
    // terbuka, startedAt dan batas waktu tercatat).
    LaunchedEffect(state.pending, state.loading, state.error) {
        // Compose cancels and restarts the effect whenever pending, loading or error changes. It
        // returns early so that sync only runs with the list from a finished load that has no
        // error, not with whatever the list holds mid-load or after a failure.
        if (state.loading || state.error.isNotEmpty()) return@LaunchedEffect
        // Keeps only assignments whose status is in OPEN_ASSIGNMENTS and whose start and due times
        // both parse. For example, an assignment with an empty or unparseable startedAt is dropped
        // by mapNotNull rather than scheduled.
        val entries = state.pending
            .filter { it.status in StatusLabels.OPEN_ASSIGNMENTS }
            .mapNotNull { a ->
                val startedMs = Dates.epochMillis(a.startedAt) ?: return@mapNotNull null
                // A non-empty revisionDueAt takes priority over dueAt, the same rule
                // AssignmentCard uses for its displayed deadline.
                val dueMs = Dates.epochMillis(a.revisionDueAt.ifEmpty { a.dueAt }) ?: return@mapNotNull null
                ScheduleEntry(
                    a.id,
                    a.jobId,
                    a.jobDisplayTitle.ifEmpty { a.jobTitle },
                    startedMs,
                    dueMs,
                )
            }
        // The sync call runs on the IO dispatcher to keep it off the main thread. An empty entries
        // list is still passed on.
        withContext(Dispatchers.IO) {
            AssignmentSchedule.sync(context, entries)
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    Column(modifier = Modifier.fillMaxSize()) {
        AppHeader(onProfile = onOpenProfile, actions = listOf(HeaderAction(Icons.Filled.Notifications, "Notifikasi", onOpenNotifications)))
        ScreenTitle("Job", subtitle = "Tersedia, dikerjakan, dan selesai")

        Column(modifier = Modifier.fillMaxSize()) {
            PrimaryTabRow(
                selectedTabIndex = tab,
                containerColor = AppBackground,
                contentColor = PrimaryDark,
            ) {
                // Each label is paired with its server total, and the count is added only when it
                // is above zero. A total of 3 gives "Pending (3)", while 0 shows plain "Pending".
                listOf(
                    "Tersedia" to state.availableTotal,
                    "Pending" to state.pendingTotal,
                    "Selesai" to state.doneTotal,
                ).forEachIndexed { index, (label, total) ->
                    Tab(
                        selected = tab == index,
                        onClick = { tab = index },
                        text = {
                            val text = if (total > 0) "$label ($total)" else label
                            Text(text, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                        },
                    )
                }
            }

            // The pull gesture calls vm.refresh, and its indicator follows state.refreshing. That
            // is separate from state.loading, which swaps the whole list for a centered spinner.
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = { vm.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                // While loading, nothing else is drawn, not even the error notice.
                if (state.loading) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Primary)
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The error is the first row above the list rather than a replacement for
                        // it, so items already loaded stay visible beneath it.
                        if (state.error.isNotEmpty()) {
                            item {
                                ErrorNotice(
                                    message = state.error,
                                    onRetry = vm::refresh,
                                    onDismiss = vm::clearError,
                                )
                            }
                        }
                        // Items are keyed by id, and LazyColumn throws if two items in one list
                        // share a key, so ids must be unique within each list. Any tab value other
                        // than 0 or 1 falls to the done list.
                        when (tab) {
                            0 -> if (state.available.isEmpty()) {
                                item { EmptyAvailable(isStaff = isStaff) }
                            } else {
                                items(state.available, key = { it.id }) { job ->
                                    JobCard(job = job, onClick = { onOpenJob(job.id) })
                                }
                            }
                            1 -> if (state.pending.isEmpty()) {
                                item { EmptyPending() }
                            } else {
                                items(state.pending, key = { it.id }) { assignment ->
                                    AssignmentCard(
                                        item = assignment,
                                        statusLabel = StatusLabels.assignment(assignment.status),
                                        onClick = { onOpenJob(assignment.jobId) },
                                    )
                                }
                            }
                            else -> if (state.done.isEmpty()) {
                                item { EmptyDone() }
                            } else {
                                items(state.done, key = { it.id }) { assignment ->
                                    AssignmentCard(
                                        item = assignment,
                                        statusLabel = StatusLabels.assignment(assignment.status),
                                        onClick = { onOpenJob(assignment.jobId) },
                                    )
                                }
                            }
                        }
                        // This footer is added on every tab and draws nothing unless a further
                        // page is loading.
                        item { ListFooter(vm) }
                        // The token of the visible tab decides paging; the button appears only
                        // when that token is non-empty.
                        val token = when (tab) {
                            0 -> state.availableToken
                            1 -> state.pendingToken
                            else -> state.doneToken
                        }
                        if (token.isNotEmpty()) {
                            item { LoadMoreButton(vm, tab, state) }
                        }
                    }
                }
            }
        }
    }
    }
}

@Composable
private fun EmptyText(text: String) = EmptyState(title = text)

/**
 * Staff accounts get an extra pointer to Job Review in the empty message.
 */
@Composable
private fun EmptyAvailable(isStaff: Boolean) =
    EmptyText(if (isStaff) "Belum ada job tersedia. Job dikelola lewat Job Review." else "Belum ada job tersedia.")

@Composable
private fun EmptyPending() = EmptyText("Belum ada job yang sedang dikerjakan.")

@Composable
private fun EmptyDone() = EmptyText("Belum ada job selesai.")

/**
 * Retry is wired through the banner, and "Tutup" clears the error through the view model so the
 * row disappears on the next state.
 */
@Composable
private fun ErrorNotice(message: String, onRetry: () -> Unit, onDismiss: () -> Unit) {
    Column {
        ErrorBanner(message, onRetry)
        TextButton(onClick = onDismiss) { Text("Tutup", color = TextMuted) }
    }
}

/** Spinner under the list while a further page loads (one flag for all three tabs). */
@Composable
private fun ListFooter(vm: JobsViewModel) {
    val state by vm.state.collectAsState()
    if (state.loadingMore) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Primary)
        }
    }
}

/**
 * The button is hidden while loadingMore is set, so no second page request can start from it while
 * ListFooter shows its spinner. The tab index is passed so the view model knows which list to
 * extend.
 */
@Composable
private fun LoadMoreButton(vm: JobsViewModel, tab: Int, state: JobsUiState) {
    if (!state.loadingMore) LoadMore(loading = false, onClick = { vm.loadMore(tab) })
}

/**
 * The title falls back from displayTitle to title to "(tanpa judul)".
 */
@Composable
private fun JobCard(job: JobItem, onClick: () -> Unit) {
    // The quota shown is releasedCount when it is above zero, otherwise quota. With quota 10 and
    // takenCount 3, released 0 gives "Kuota 3/10", and released 4 gives "Kuota 3/4".
    val slots = if (job.releasedCount > 0) job.releasedCount else job.quota
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = androidx.compose.foundation.BorderStroke(1.dp, Border),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = job.displayTitle.ifEmpty { job.title }.ifEmpty { "(tanpa judul)" },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = TextPrimary,
                    modifier = Modifier.weight(1f),
                )
                // Status pengerjaan job ini oleh user yang login.
                if (job.myAssignmentStatus.isNotEmpty()) {
                    StatusBadge(StatusLabels.assignment(job.myAssignmentStatus), StatusTone.assignmentTone(job.myAssignmentStatus))
                }
            }
            // Joins the category name and the target count with " / ", for example "Survei / 25
            // target". An empty category or a count of zero is left out, and when both are missing
            // the line and its spacer are skipped.
            val meta = buildList {
                job.categoryName.ifEmpty { null }?.let(::add)
                job.recipientCount.takeIf { it > 0 }?.let { add("$it target") }
            }.joinToString(" / ")
            if (meta.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(meta, style = MaterialTheme.typography.bodySmall, color = TextMuted)
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill("${job.pointsValue} poin")
                Spacer(Modifier.width(8.dp))
                Pill("Kuota ${job.takenCount}/$slots")
                // The duration pill is shown only when a positive work duration is set.
                if (job.workDurationMinutes > 0) {
                    Spacer(Modifier.width(8.dp))
                    Pill("~${job.workDurationMinutes} menit")
                }
            }
        }
    }
}

/**
 * The caller passes a ready-made statusLabel, while the badge tone is still computed here from
 * item.status, so both must come from the same status value.
 */
@Composable
private fun AssignmentCard(item: AssignmentItem, statusLabel: String, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = androidx.compose.foundation.BorderStroke(1.dp, Border),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = item.jobDisplayTitle.ifEmpty { item.jobTitle }.ifEmpty { "(tanpa judul)" },
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = TextPrimary,
            )
            Spacer(Modifier.height(8.dp))
            StatusBadge(statusLabel, StatusTone.assignmentTone(item.status))
            // Batas waktu = revisionDueAt bila terisi, selain itu dueAt.
            val due = item.revisionDueAt.ifEmpty { item.dueAt }
            // With neither due field set, the deadline row is skipped.
            if (due.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text("Batas waktu: ${Dates.format(due)}", style = MaterialTheme.typography.bodySmall, color = TextMuted)
            }
            // A points value of zero or less is not shown.
            if (item.pointsSnapshot > 0) {
                Spacer(Modifier.height(4.dp))
                Text("${item.pointsSnapshot} poin", style = MaterialTheme.typography.bodySmall, color = TextMuted)
            }
        }
    }
}

/**
 * Small bordered chip used for the points, quota and duration values on job cards.
 */
@Composable
private fun Pill(text: String) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = AppBackground,
        border = androidx.compose.foundation.BorderStroke(1.dp, Border),
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            color = TextPrimary,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}
