/*
 * Shows the points wallet from one view model state. The header refresh action and the error
 * banner both call vm.refresh, and a load-more row calls vm.loadMore while a ledger page token
 * remains. A full-screen loading state appears only while loading with an empty ledger, so a
 * refresh over existing rows keeps them in view. The staff flag sets the header style and decides
 * whether the circulating total appears and whether each ledger row names its member. LedgerCard
 * draws each entry with a signed, coloured amount.
 */
package com.welsalor.kasab.feature.points

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.welsalor.kasab.core.util.Dates
import com.welsalor.kasab.feature.jobs.LedgerRow
import com.welsalor.kasab.feature.jobs.PointsViewModel
import com.welsalor.kasab.feature.jobs.StatusLabels
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.EmptyState
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.HeaderAction
import com.welsalor.kasab.ui.components.InfoRow
import com.welsalor.kasab.ui.components.LoadMore
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.SectionCard
import com.welsalor.kasab.ui.theme.AppBackground
import com.welsalor.kasab.ui.theme.Danger
import com.welsalor.kasab.ui.theme.PrimaryDark
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.TextMuted
import com.welsalor.kasab.ui.theme.TextPrimary

/** Points wallet: the balance, for staff the circulating total, and the paged ledger. */
@Composable
fun PointsScreen(
    vm: PointsViewModel,
    staff: Boolean,
    onBack: () -> Unit,
    onProfile: () -> Unit,
) {
    val state by vm.state.collectAsState()

    Column(Modifier.fillMaxSize().background(AppBackground)) {
        AppHeader(
            onProfile = onProfile,
            onBack = onBack,
            staff = staff,
            actions = listOf(HeaderAction(Icons.Filled.Refresh, "Muat ulang", vm::refresh)),
        )
        ScreenTitle("Poin", subtitle = "Saldo dan riwayat poin", staff = staff)

        // The spinner replaces the list only when nothing is held yet; with ledger rows present,
        // the list stays visible during loading.
        if (state.loading && state.ledger.isEmpty()) {
            LoadingState()
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                if (state.error.isNotEmpty()) {
                    item { ErrorBanner(state.error, onRetry = vm::refresh) }
                }
                item {
                    SectionCard("Saldo") {
                        Text(
                            "${state.total} poin",
                            color = PrimaryDark,
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        // The circulating total is shown to staff only.
                        if (staff) InfoRow("Poin beredar", "${state.circulating} poin")
                        // updatedAt is read as epoch millis; a value of 0 or below counts as
                        // unknown, and the row is left out.
                        if (state.updatedAt > 0L) InfoRow("Diperbarui", Dates.fromMillis(state.updatedAt))
                    }
                }
                item {
                    // The count appears only when the ledger total is positive; for example, 12
                    // gives "Riwayat poin (12)", while 0 gives the plain heading.
                    Text(
                        if (state.ledgerTotal > 0) "Riwayat poin (${state.ledgerTotal})" else "Riwayat poin",
                        color = TextPrimary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                if (state.ledger.isEmpty()) {
                    item { EmptyState("Belum ada riwayat poin.") }
                } else {
                    // Ledger rows are given no key, so items are tracked by position.
                    items(state.ledger) { row -> LedgerCard(row, staff) }
                }
                // A non-empty token means another page can be fetched; loadingMore drives the
                // button's loading look.
                if (state.ledgerToken.isNotEmpty()) {
                    item { LoadMore(loading = state.loadingMore, onClick = vm::loadMore) }
                }
            }
        }
    }
}

/**
 * The card title is the label StatusLabels.point gives for the entry type.
 */
@Composable
private fun LedgerCard(row: LedgerRow, staff: Boolean) {
    SectionCard(StatusLabels.point(row.type)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                if (row.jobTitle.isNotEmpty()) Text(row.jobTitle, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
                // For staff the ledger spans members, so each row names its member.
                if (staff && (row.memberName.isNotEmpty() || row.memberEmail.isNotEmpty())) {
                    // The member line falls back to the email when the name is empty.
                    Text(row.memberName.ifEmpty { row.memberEmail }, color = TextMuted, style = MaterialTheme.typography.bodySmall)
                }
                Text(Dates.format(row.createdAt), color = TextMuted, style = MaterialTheme.typography.bodySmall)
            }
            // Only positive amounts get an explicit plus: 5 shows "+5", 0 shows "0" and -3 shows
            // "-3". Only negatives use Danger, so zero shares PrimaryDark with gains.
            Text(
                if (row.points > 0) "+${row.points}" else "${row.points}",
                modifier = Modifier.padding(start = Spacing.sm),
                color = if (row.points < 0) Danger else PrimaryDark,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
