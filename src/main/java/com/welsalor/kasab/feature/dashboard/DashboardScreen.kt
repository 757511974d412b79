/*
 * Renders a home dashboard from a view model's state flow. It starts an initial load, shows a
 * loading placeholder while state.loading is set, then builds one scrollable column: personal job
 * and point metrics, the latest article, quick links and, for staff only, a full-width panel of
 * queue counts and staff links. Data flows one way: the screen reads vm.state, and taps go either
 * to caller-supplied navigation lambdas or to vm.refresh(). A side effect sends a social-media
 * reminder whenever the missing-account list is non-empty. The private SectionHead helper pairs a
 * section label with an optional update time.
 */
package com.welsalor.kasab.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalor.kasab.core.util.Dates
import com.welsalor.kasab.core.util.Formats
import com.welsalor.kasab.feature.articles.ArticleCard
import com.welsalor.kasab.feature.articles.articleCoverLoader
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.HeaderAction
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.NavCard
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.SectionLabel
import com.welsalor.kasab.ui.components.StatGrid
import com.welsalor.kasab.ui.components.chart
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.primaryContainer
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.screenBackground
import com.welsalor.kasab.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Beranda.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    vm: DashboardViewModel,
    staffLabel: String,
    canWriteArticles: Boolean = true,
    onOpenProfile: () -> Unit,
    onOpenJobs: (Int) -> Unit,
    onOpenStaffJobs: (Int) -> Unit,
    onOpenPoints: () -> Unit,
    onOpenSosmed: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenMembers: () -> Unit,
    onOpenClients: () -> Unit,
    onOpenReviews: () -> Unit,
    onOpenArticles: () -> Unit,
    onOpenArticle: (String) -> Unit,
    onCreateArticle: () -> Unit,
    onOpenStatistics: () -> Unit,
) {
    // The State object is kept alongside the delegated value because notifySosmedReminder receives
    // the holder itself, so it can read whatever value is current when it runs rather than a
    // snapshot taken when the effect launched.
    val stateHolder = vm.state.collectAsState()
    val state by stateHolder
    val context = LocalContext.current
    // Keyed on context, so the cover loader is built once per context instead of on every
    // recomposition.
    val coverLoader = remember(context) { articleCoverLoader(context) }
    // The staff grid narrows as the font scale grows: a scale of 1.0 gives 3 columns, while 1.2 or
    // more (for example 1.3) gives 2.
    val staffColumns = if (LocalDensity.current.fontScale < 1.2f) 3 else 2
    // Keyed on Unit, so load() runs once when the screen enters composition and is not relaunched
    // on recomposition; leaving and re-entering composition runs it again.
    LaunchedEffect(Unit) { vm.load() }
    // Keyed on the missing list, so the reminder runs again only when that list changes. The
    // reminder call runs on the IO dispatcher to keep it off the main thread.
    LaunchedEffect(state.sosmedMissing) {
        // When the list becomes empty the effect still relaunches because its key changed, and
        // this early return makes that pass do nothing.
        if (state.sosmedMissing.isEmpty()) return@LaunchedEffect
        withContext(Dispatchers.IO) {
            notifySosmedReminder(context, stateHolder)
        }
    }

    Column(Modifier.fillMaxSize().background(screenBackground)) {
        // The header's refresh action, the pull gesture and the error banner's retry all call the
        // same vm.refresh().
        AppHeader(
            onProfile = onOpenProfile,
            avatarInitial = state.userInitial,
            actions = listOf(HeaderAction(Icons.Filled.Refresh, "Muat ulang") { vm.refresh() }),
        )
        // Header and title sit outside the pull-to-refresh box, so they stay fixed while only the
        // content below scrolls and refreshes.
        ScreenTitle("Beranda", subtitle = "Ringkasan kegiatan dan tautan cepat")

        // The indicator follows state.refreshing, which is separate from state.loading; a refresh
        // keeps the existing content visible instead of swapping in the loading placeholder.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { vm.refresh() },
            modifier = Modifier.fillMaxSize().background(screenBackground),
        ) {
            // During the initial load only the placeholder is drawn. The labelled return skips the
            // rest of the content lambda, while the pull-to-refresh wrapper stays in place.
            if (state.loading) {
                LoadingState()
                return@PullToRefreshBox
            }
            // The scroll modifier sits on the outer column, so the padded section, the staff panel
            // and the version line all scroll as one.
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            ) {
                Column(
                    Modifier.padding(start = Spacing.lg, top = 14.dp, end = Spacing.lg),
                ) {
                    // An empty error string means no error. The banner sits above the normal
                    // content rather than replacing it, so previously loaded figures stay visible
                    // beneath it.
                    if (state.error.isNotEmpty()) {
                        ErrorBanner(state.error, onRetry = { vm.refresh() })
                        Spacer(Modifier.height(Spacing.md))
                    }
                    if (state.sosmedMissing.isNotEmpty()) {
                        SosmedNotice(onOpen = onOpenSosmed)
                        Spacer(Modifier.height(14.dp))
                    }
                    // Passing updatedAt lets this heading show the last-update time; the later
                    // headings pass null and show only their label.
                    SectionHead("Ringkasan", state.updatedAt)
                    Spacer(Modifier.height(Spacing.sm))
                    // The pending figure comes from state.myWorking. The tap opens jobs with
                    // argument 0, the same call the "Job" quick link makes.
                    JobSummaryCard(
                        available = state.availableJobs,
                        pending = state.myWorking,
                        done = state.myDone,
                        onClick = { onOpenJobs(0) },
                    )
                    Spacer(Modifier.height(10.dp))
                    // IntrinsicSize.Min height plus fillMaxHeight on each child makes both metric
                    // cards as tall as the taller one, for example when one label wraps to two
                    // lines. Equal weights split the width in half.
                    Row(
                        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        DashboardMetric(
                            value = Formats.count(state.myPoints),
                            label = "Poin Saya",
                            onClick = onOpenPoints,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            highlight = true,
                        )
                        DashboardMetric(
                            value = Formats.count(state.articleTotal),
                            label = "Artikel",
                            onClick = onOpenArticles,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }

                    // When there is no latest article, the whole block is skipped, including its
                    // spacer and heading.
                    state.latestArticle?.let { article ->
                        Spacer(Modifier.height(13.dp))
                        SectionHead("Artikel terbaru", null)
                        Spacer(Modifier.height(Spacing.sm))
                        ArticleCard(
                            article = article,
                            isStaff = state.isStaff,
                            coverLoader = coverLoader,
                            onClick = { onOpenArticle(article.id) },
                            highlighted = true,
                        )
                    }

                    Spacer(Modifier.height(13.dp))
                    SectionHead("Navigasi cepat", null)
                    Spacer(Modifier.height(Spacing.sm))
                    // Uses the same intrinsic-height pattern, so the three link cards share one
                    // height and a third of the width each.
                    Row(
                        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        NavCard(
                            icon = Icons.AutoMirrored.Filled.List,
                            label = "Job",
                            onClick = { onOpenJobs(0) },
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                        NavCard(
                            icon = Icons.Filled.Share,
                            label = "Sosmed",
                            onClick = onOpenSosmed,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                        NavCard(
                            icon = Icons.Filled.Notifications,
                            label = "Notifikasi",
                            onClick = onOpenNotifications,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                }

                // The staff panel lies outside the padded column so its background reaches both
                // screen edges. Only its top corners are rounded (20dp top, 0dp bottom), so it
                // runs flush into the content below.
                if (state.isStaff) {
                    Spacer(Modifier.height(Spacing.xl))
                    Column(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp, 20.dp, 0.dp, 0.dp))
                            .background(primaryContainer)
                            .padding(horizontal = Spacing.lg, vertical = 18.dp),
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                staffLabel,
                                Modifier.weight(1f),
                                color = primaryDark,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // An updatedAt of 0 is treated as never updated, and the timestamp is
                            // hidden.
                            if (state.updatedAt > 0L) {
                                Text(
                                    "Diperbarui ${Dates.timeOnly(state.updatedAt)}",
                                    color = textMuted,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // Each Triple holds the formatted count, a label whose newline splits it
                        // onto two lines, and the tap handler; the content lambda unpacks these
                        // into a DashboardMetric that fills its fixed 104dp cell. The
                        // circulating-points cell opens the same onOpenPoints screen as "Poin
                        // Saya".
                        StatGrid(
                            items = listOf(
                                Triple(Formats.count(state.reviewQueue), "Antrean\nReview", onOpenReviews),
                                Triple(Formats.count(state.pendingMembers), "Anggota\nMenunggu", onOpenMembers),
                                Triple(Formats.count(state.totalPoints), "Poin\nBeredar", onOpenPoints),
                            ),
                            columns = staffColumns,
                            itemHeight = 104.dp,
                        ) { item, _ ->
                            DashboardMetric(
                                value = item.first,
                                label = item.second,
                                onClick = item.third,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        Spacer(Modifier.height(Spacing.lg))
                        // Three rows follow in order: the stat grid, the review, member and client
                        // links, and then the writing and statistics row.
                        SectionLabel("Navigasi staf")
                        Spacer(Modifier.height(Spacing.sm))
                        Row(
                            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            NavCard(
                                icon = Icons.AutoMirrored.Filled.List,
                                label = "Job Review",
                                onClick = { onOpenStaffJobs(0) },
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                            NavCard(
                                icon = Icons.Filled.Person,
                                label = "Member",
                                onClick = onOpenMembers,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                            NavCard(
                                icon = Icons.Filled.Place,
                                label = "Klien",
                                onClick = onOpenClients,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                        }
                        Spacer(Modifier.height(Spacing.lg))
                        Row(
                            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // canWriteArticles defaults to true. When it is false, a placeholder
                            // card takes the writing slot, so the row still has three equal cells.
                            if (canWriteArticles) {
                                NavCard(
                                    icon = Icons.Filled.Edit,
                                    label = "Tulis Artikel",
                                    onClick = onCreateArticle,
                                    modifier = Modifier.weight(1f).fillMaxHeight(),
                                    outlined = true,
                                )
                            } else {
                                ComingSoonCard(
                                    modifier = Modifier.weight(1f).fillMaxHeight(),
                                )
                            }
                            NavCard(
                                icon = Icons.Filled.chart,
                                label = "Statistik",
                                onClick = onOpenStatistics,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                            // The third cell of this row is always a placeholder card, whatever
                            // the caller's permissions.
                            ComingSoonCard(Modifier.weight(1f).fillMaxHeight())
                        }
                    }
                }
                // A fixed version string, shown at the foot of the scroll content to every user,
                // staff or not.
                Text(
                    text = "versi 19/0.1.19",
                    modifier = Modifier.fillMaxWidth().padding(
                        start = Spacing.lg,
                        top = 10.dp,
                        end = Spacing.lg,
                        bottom = 12.dp,
                    ),
                    color = textMuted,
                    fontSize = 9.5.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 13.sp,
                )
            }
        }
    }
}

/**
 * Places a section label on the left and, through the weighted spacer, an update time on the right
 * edge. The time appears only for a positive updatedAt: null or 0 gives just the label, while a
 * positive timestamp adds "Diperbarui" followed by Dates.timeOnly of that value.
 */
@Composable
private fun SectionHead(title: String, updatedAt: Long?) {
    Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        SectionLabel(title)
        Spacer(Modifier.weight(1f))
        if (updatedAt != null && updatedAt > 0L) {
            Text(
                "Diperbarui ${Dates.timeOnly(updatedAt)}",
                color = textMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
