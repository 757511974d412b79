/*
 * Shows a searchable, paged list of clients from ClientsViewModel's state flow, plus a detail
 * dialog and a create/edit form dialog driven by its form flow. Search text is held locally and
 * sent to the view model only after typing pauses. Rows, the loading flag, the error and the
 * next-page token come from state, while the notice banner and the form dialog come from form.
 * Tapping a card stores that client in local detail state. The dialog's edit button hands the
 * client to startEdit, and the form dialog shows whenever form.open is true. clientAddress builds
 * the one address line used by both the cards and the detail dialog.
 */
package com.welsalor.kasab.feature.clients

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.feature.staff.ClientFormDialog
import com.welsalor.kasab.feature.staff.ClientItem
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.BadgeTone
import com.welsalor.kasab.ui.components.EmptyState
import com.welsalor.kasab.ui.components.ErrorState
import com.welsalor.kasab.ui.components.HeaderAction
import com.welsalor.kasab.ui.components.InfoRow
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.StatusBadge
import com.welsalor.kasab.ui.theme.AppBackground
import com.welsalor.kasab.ui.theme.Border
import com.welsalor.kasab.ui.theme.PrimaryContainer
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.TextMuted
import com.welsalor.kasab.ui.theme.TextPrimary
import kotlinx.coroutines.delay

/**
 * Clients list with a detail dialog and create/edit form.
 */
@Composable
fun ClientsScreen(
    vm: ClientsViewModel,
    canManage: Boolean = true,
    onBack: () -> Unit,
    onProfile: () -> Unit,
) {
    val state by vm.state.collectAsState()
    val form by vm.form.collectAsState()
    // The query is seeded from state.query only on first composition and is restored after
    // configuration changes, so later changes to state.query made elsewhere do not overwrite what
    // the user typed.
    var q by rememberSaveable { mutableStateOf(state.query) }
    var detail by remember { mutableStateOf<ClientItem?>(null) }

    // Debounce search: ignore queries of 1-2 chars.
    LaunchedEffect(q) {
        // The effect is keyed on q, so each keystroke cancels the pending delay and starts a new
        // one, and only text left unchanged for 400 ms reaches the view model.
        delay(400)
        val len = q.trim().length
        // The trimmed length decides the skip: "ab" is ignored, "abc" is sent, and an empty box
        // (length 0) still passes, so clearing the field resets the query. The untrimmed q is what
        // gets sent.
        if (len in 1..2) return@LaunchedEffect
        // This skips the call when the view model already holds exactly this text, such as the
        // value restored into q on first composition.
        if (q != state.query) vm.setQuery(q)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(AppBackground),
    ) {
        AppHeader(
            onProfile = onProfile,
            onBack = onBack,
            showProfile = true,
            actions = if (canManage) {
                // Only users with canManage get the add action in the header; others see no header
                // actions.
                listOf(HeaderAction(Icons.Filled.Add, "Tambah klien") { vm.startCreate() })
            } else {
                emptyList()
            },
        )
        ScreenTitle(
            title = "Klien",
            subtitle = "Daftar klien, alamat, dan jumlah job",
        )

        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            OutlinedTextField(
                value = q,
                onValueChange = { q = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Cari nama atau kontak") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true,
            )
            // The banner appears while form.notice is non-empty, and tapping anywhere on it calls
            // clearNotice.
            if (form.notice.isNotEmpty()) {
                Spacer(Modifier.height(Spacing.sm))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { vm.clearNotice() }
                        .background(PrimaryContainer, MaterialTheme.shapes.small)
                        .padding(Spacing.md),
                ) {
                    Text(
                        text = form.notice,
                        color = TextPrimary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // While loading, LoadingState replaces the whole list, including any error and existing
        // rows.
        if (state.loading) {
            LoadingState()
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp, end = 16.dp, bottom = 24.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A non-empty error is shown as the first list item, above the rows. Its retry
                // button is wired to clearError.
                state.error.takeIf { it.isNotEmpty() }?.let { err ->
                    item {
                        ErrorState(
                            message = err,
                            onRetry = { vm.clearError() },
                        )
                    }
                }
                // This check is independent of the error above, so with no rows the error item and
                // the empty state can both appear.
                if (state.rows.isEmpty()) {
                    item {
                        EmptyState(
                            title = "Belum ada klien",
                            message = "Tambah klien baru untuk mengisi daftar.",
                        )
                    }
                } else {
                    // Keying by id keeps each card's item identity across reloads. LazyColumn
                    // throws if two rows share an id, so ids must be unique within rows.
                    items(state.rows, key = { it.id }) { c ->
                        ClientCard(c, onClick = { detail = c })
                    }
                }
                // The load-more button appears only while nextToken is non-empty, so an empty
                // token marks the last page.
                if (state.nextToken.isNotEmpty()) {
                    item {
                        TextButton(
                            onClick = { vm.loadMore() },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Muat lebih banyak") }
                    }
                }
            }
        }
    }

    // The dialog shows the ClientItem captured at tap time, so it does not refresh if rows reload
    // while it is open.
    detail?.let { c ->
        AlertDialog(
            onDismissRequest = { detail = null },
            confirmButton = {
                if (canManage) {
                    // detail is cleared before startEdit so the detail dialog closes and does not
                    // stay stacked under the form dialog.
                    TextButton(onClick = {
                        detail = null
                        vm.startEdit(c)
                    }) { Text("Ubah") }
                }
            },
            dismissButton = { TextButton(onClick = { detail = null }) { Text("Tutup") } },
            title = { Text(c.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Blank fields are shown as "-" rather than as an empty value.
                    InfoRow("Kontak", c.contactName.takeIf { it.isNotBlank() } ?: "-")
                    InfoRow("Telepon", c.phone.takeIf { it.isNotBlank() } ?: "-")
                    InfoRow("Email", c.email.takeIf { it.isNotBlank() } ?: "-")
                    InfoRow("Alamat", clientAddress(c).takeIf { it.isNotBlank() } ?: "-")
                    InfoRow("Job", c.jobCount.toString())
                    // The notes row is left out entirely when notes are blank, unlike the other
                    // fields, which fall back to "-".
                    if (c.notes.isNotBlank()) InfoRow("Catatan", c.notes)
                }
            },
        )
    }

    // form.editing picks the title. The dialog sends field changes, village search, village
    // picking and saving back to the view model.
    if (form.open) {
        val title = if (form.editing) "Ubah klien" else "Klien baru"
        ClientFormDialog(
            title = title,
            form = form.form,
            saving = form.saving,
            error = form.error,
            onClose = { vm.closeForm() },
            onChange = { vm.updateForm(it) },
            search = { q -> vm.searchVillages(q) },
            onPick = { n -> vm.applyPicked(n) },
            onSave = { vm.save() },
        )
    }
}

// ===== Client row =====

@Composable
private fun ClientCard(c: ClientItem, onClick: () -> Unit) {
    // Tapping anywhere on the card runs onClick, which opens the detail dialog from the list.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, Border),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    c.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    color = TextPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                // The label and tone both follow isActive: active shows "Aktif" with the Ok tone,
                // inactive shows "Nonaktif" with Neutral.
                StatusBadge(
                    if (c.isActive) "Aktif" else "Nonaktif",
                    if (c.isActive) BadgeTone.Ok else BadgeTone.Neutral,
                )
            }
            if (c.contactName.isNotBlank() || c.phone.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                // Non-blank parts are joined with " / ", for example "Budi / 0812" when both are
                // set, or just "0812" when only the phone is set.
                val meta = listOf(c.contactName, c.phone)
                    .filter { it.isNotBlank() }
                    .joinToString(" / ")
                Text(meta, style = MaterialTheme.typography.bodySmall, color = TextMuted)
            }
            // When every address part is blank, the address line and its spacer are skipped.
            if (clientAddress(c).isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    clientAddress(c),
                    style = MaterialTheme.typography.bodySmall,
                    color = TextMuted,
                )
            }
            Spacer(Modifier.height(4.dp))
            // The job count always shows, including "0 job".
            Text("${c.jobCount} job", style = MaterialTheme.typography.bodySmall, color = TextMuted)
        }
    }
}

private fun clientAddress(c: ClientItem): String {
    // RT and RW are combined when both are present. For example, rt "03" and rw "07" give "RT
    // 03/RW 07", while rt "03" with a blank rw gives "RT 03".
    val rtRw = when {
        c.rt.isNotBlank() && c.rw.isNotBlank() -> "RT ${c.rt}/RW ${c.rw}"
        c.rt.isNotBlank() -> "RT ${c.rt}"
        c.rw.isNotBlank() -> "RW ${c.rw}"
        else -> ""
    }
    // Blank parts are dropped before joining with ", ". For example, street "Jl. Mawar 5", rt
    // "03", rw "07" and postal code "12345" give "Jl. Mawar 5, RT 03/RW 07, 12345". If all parts
    // are blank the result is "", which callers treat as no address.
    return listOf(c.street, rtRw, c.postalCode).filter { it.isNotBlank() }.joinToString(", ")
}
