/*
 * Renders the staff job review list: a two-tab list of jobs (those needing action and history)
 * read from the view model's state flow, a search field, a collapsible filter card and a
 * date-picker dialog. Data flows one way: every user edit calls a view-model setter, and the
 * screen redraws from the collected state. Only the search text keeps a local copy. FilterButton
 * hosts the client and category dropdowns inside its own Box so they open at that button.
 * StaffJobCard draws one JobItem, and jobLabel maps raw status codes to Indonesian labels.
 */
package com.welsalor.kasab.feature.staff

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.core.util.Dates
import com.welsalor.kasab.feature.jobs.JobItem
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.HeaderAction
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.StatusBadge
import com.welsalor.kasab.ui.components.StatusTone
import com.welsalor.kasab.ui.theme.AppBackground
import com.welsalor.kasab.ui.theme.Border
import com.welsalor.kasab.ui.theme.PrimaryDark
import com.welsalor.kasab.ui.theme.TextMuted
import com.welsalor.kasab.ui.theme.TextPrimary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffJobsScreen(vm: StaffJobsViewModel, initialTab: Int = 0, canCreateJob: Boolean = true, onOpenJob: (String) -> Unit, onCreate: () -> Unit, onBack: () -> Unit, onProfile: () -> Unit) {
    val state by vm.state.collectAsState()
    // The index is clamped because the tab row only has two tabs, so initialTab 5 opens "Riwayat"
    // and -1 opens "Perlu tindakan"; it is saveable, so it survives recreation.
    var tab by rememberSaveable { mutableIntStateOf(initialTab.coerceIn(0, 1)) }
    var showFilters by rememberSaveable { mutableStateOf(false) }
    // The local copy lets the field show each keystroke at once while the same text is also sent
    // to the view model.
    var query by rememberSaveable { mutableStateOf(state.filters.query) }
    // These use plain remember, so an open dropdown closes after a configuration change.
    var clientMenu by remember { mutableStateOf(false) }
    var categoryMenu by remember { mutableStateOf(false) }
    // Holds which date bound is being edited: "from", "to", or empty for no dialog; the dialog at
    // the end of this function reads it.
    var picker by remember { mutableStateOf("") }

    // Runs once per entry into composition; if the saved text differs from the view model's
    // filter, the view model's value wins.
    LaunchedEffect(Unit) { if (query != state.filters.query) query = state.filters.query }
    // Set on the first entry; coming back (from a job or a new job) fetches the lists again.
    var entered by rememberSaveable { mutableStateOf(false) }
    // Because the flag is saveable, it is restored as true after recreation, so recreation also
    // triggers a refresh.
    LaunchedEffect(Unit) { if (entered) vm.refresh(); entered = true }

    Column(Modifier.fillMaxSize().background(AppBackground), Arrangement.Top, Alignment.Start) {
        // The create action appears only when canCreateJob is true; otherwise the header gets an
        // empty action list.
        AppHeader(onProfile, onBack = null, showProfile = true, actions = if (canCreateJob) listOf(HeaderAction(Icons.Filled.Add, "Buat job", onCreate)) else emptyList())
        ScreenTitle("Job Review", subtitle = "Kelola job dan pantau status pengerjaan")
        PrimaryTabRow(selectedTabIndex = tab, containerColor = AppBackground, contentColor = PrimaryDark) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Perlu tindakan") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Riwayat") })
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), Arrangement.Top, Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each change updates both the local text and the view model's query filter.
                OutlinedTextField(query, { query = it; vm.setQuery(it) }, label = { Text("Cari") }, placeholder = { Text("Judul, kategori, klien, atau ID job") }, singleLine = true, modifier = Modifier.weight(1f))
                OutlinedButton(onClick = { showFilters = !showFilters }, modifier = Modifier.heightIn(min = 48.dp)) {
                    // Shows the number of active filters, e.g. two set filters give "Saring (2)".
                    Text(if (state.filters.activeCount > 0) "Saring (${state.filters.activeCount})" else "Saring", color = PrimaryDark)
                }
            }
            if (showFilters) {
                Spacer(Modifier.height(8.dp))
                Card(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface), border = androidx.compose.foundation.BorderStroke(1.dp, Border)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // A blank client name falls back to "Semua klien"; the menu lambda is
                            // passed into FilterButton so the dropdown is laid out in the same Box
                            // as the button.
                            FilterButton(state.filters.clientName.ifBlank { "Semua klien" }, modifier = Modifier.weight(1f), onClick = { clientMenu = true }) { ClientFilterMenu(clientMenu, { clientMenu = false }, vm, state) }
                            // The label is found by matching categoryId in the loaded categories;
                            // a blank id, or an id not in the list, shows "Semua kategori".
                            FilterButton(state.categories.firstOrNull { it.id == state.filters.categoryId }?.name ?: "Semua kategori", modifier = Modifier.weight(1f), onClick = { categoryMenu = true }) { CategoryFilterMenu(categoryMenu, { categoryMenu = false }, vm, state) }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Unlike the search field, this field has no local copy and shows
                            // state.filters.jobId directly, so it only changes once the view model
                            // updates its state.
                            OutlinedTextField(state.filters.jobId, { vm.setJobId(it) }, label = { Text("ID job") }, singleLine = true, placeholder = { Text("Tempel atau ketik ID job") }, modifier = Modifier.fillMaxWidth())
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Only sets the picker mode; the dialog below reads it and edits the
                            // matching bound.
                            FilterButton(state.filters.dateFrom.ifBlank { "Dari tanggal" }, modifier = Modifier.weight(1f), onClick = { picker = "from" })
                            FilterButton(state.filters.dateTo.ifBlank { "Sampai tanggal" }, modifier = Modifier.weight(1f), onClick = { picker = "to" })
                        }
                        // Resets every filter through the view model and also collapses the filter
                        // card.
                        TextButton(onClick = { vm.resetFilters(); showFilters = false }) { Text("Reset filter") }
                    }
                }
            }
        }
        when {
            // Loading is checked first, so it hides both the error and the list while true.
            state.loading -> LoadingState()
            // The banner's retry action calls refresh.
            state.error.isNotEmpty() -> Column(Modifier.padding(16.dp), Arrangement.Top, Alignment.Start) { ErrorBanner(state.error) { vm.refresh() } }
            else -> {
                // The tab only chooses which list from the state to show; the filters live in the
                // view model.
                val jobs = if (tab == 0) state.activeJobs else state.doneJobs
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The empty message is one list item, and the load-more button below can still
                    // follow it.
                    if (jobs.isEmpty()) item { Text(if (tab == 0) "Tidak ada job berjalan." else "Tidak ada riwayat yang cocok dengan filter.", color = TextMuted) }
                    // Keys are job ids, so ids must be unique within a list; LazyColumn throws on
                    // duplicate keys.
                    items(jobs, key = { it.id }) { StaffJobCard(it) { onOpenJob(it.id) } }
                    // A non-empty page token for the current tab means more results exist;
                    // loadMore takes no tab argument.
                    if ((if (tab == 0) state.activeToken else state.doneToken).isNotEmpty()) item { Button({ vm.loadMore() }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Muat lagi") } }
                }
            }
        }
    }
    // Placed outside the Column so the dialog overlays the whole screen.
    if (picker.isNotEmpty()) {
        // The state is created when this block enters composition, seeded from the current bound,
        // e.g. the existing dateFrom when picker is "from".
        val s = rememberDatePickerState(initialSelectedDateMillis = Dates.millisFromDateOnly(if (picker == "from") state.filters.dateFrom else state.filters.dateTo))
        // Confirm converts the selected millis to a date string and replaces only the bound being
        // edited, keeping the other one. Every exit path clears picker, which removes the dialog.
        DatePickerDialog({ picker = "" }, { TextButton({ val d = Dates.dateOnly(s.selectedDateMillis); if (picker == "from") vm.setDates(d, state.filters.dateTo) else vm.setDates(state.filters.dateFrom, d); picker = "" }) { Text("Pilih") } }, dismissButton = { TextButton({ picker = "" }) { Text("Batal") } }) { DatePicker(s) }
    }
}

@Composable
private fun FilterButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit, menu: @Composable () -> Unit = {}) {
    // The Box lets a dropdown passed in through menu open at this button.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            // Every filter button shows the same date icon, including the client and category
            // buttons.
            Icon(Icons.Filled.DateRange, null, Modifier.size(16.dp), tint = TextMuted)
            Spacer(Modifier.width(6.dp)); Text(text, color = TextPrimary, maxLines = 1)
        }
        // Defaults to an empty lambda, so the date buttons add nothing here.
        menu()
    }
}

// Filter klien: "Semua klien" clears the filter; picking an entry closes the menu.
@Composable
private fun ClientFilterMenu(expanded: Boolean, onDismiss: () -> Unit, vm: StaffJobsViewModel, state: StaffJobsUiState) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Empty id and name together clear the client filter.
        DropdownMenuItem(text = { Text("Semua klien") }, onClick = { vm.setClient("", ""); onDismiss() })
        state.clients.forEach { c ->
            DropdownMenuItem(text = { Text(c.name) }, onClick = { vm.setClient(c.id, c.name); onDismiss() })
        }
    }
}

// Filter kategori: "Semua kategori" clears the filter; picking an entry closes the menu.
@Composable
private fun CategoryFilterMenu(expanded: Boolean, onDismiss: () -> Unit, vm: StaffJobsViewModel, state: StaffJobsUiState) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // An empty id clears the category filter.
        DropdownMenuItem(text = { Text("Semua kategori") }, onClick = { vm.setCategory(""); onDismiss() })
        state.categories.forEach { c ->
            DropdownMenuItem(text = { Text(c.name) }, onClick = { vm.setCategory(c.id); onDismiss() })
        }
    }
}

// Kartu job: judul, status, ID, baris kategori/klien, poin dan kuota, serta waktu tayang.
@Composable
private fun StaffJobCard(job: JobItem, onClick: () -> Unit) {
    // Released count wins when positive; e.g. quota 10, released 0, taken 3 gives "3/10", while
    // released 4 gives "3/4".
    val total = if (job.releasedCount > 0) job.releasedCount else job.quota
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = androidx.compose.foundation.BorderStroke(1.dp, Border)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Empty titles show a placeholder so the row never renders blank.
                Text(job.title.ifEmpty { "(tanpa judul)" }, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, color = TextPrimary, style = MaterialTheme.typography.titleMedium)
                StatusBadge(jobLabel(job.status), StatusTone.jobTone(job.status))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("ID ${job.id}", Modifier.weight(1f), color = TextMuted, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                TextButton({
                    // If the system returns no clipboard service, the ?. skips the copy and
                    // nothing is set.
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("ID job", job.id))
                    // From Android 13 the system shows its own copy confirmation, so the toast
                    // only appears on older versions.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        Toast.makeText(context, "ID job disalin", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("Salin") }
            }
            Spacer(Modifier.height(6.dp))
            // Empty parts are dropped before joining, e.g. category "A" with no client gives "A",
            // and both give "A / B".
            val meta = listOfNotNull(job.categoryName.ifEmpty { null }, job.clientName.ifEmpty { null }).joinToString(" / ")
            if (meta.isNotEmpty()) Text(meta, color = TextMuted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
            // For example, 50 points, 3 taken, total 10 and 20 recipients give "50 poin / kuota
            // 3/10 / 20 target".
            Text("${job.pointsValue} poin / kuota ${job.takenCount}/$total / ${job.recipientCount} target",
                color = TextMuted, style = MaterialTheme.typography.bodySmall)
            // The row appears only when publishedAt is set; the raw value is formatted by
            // Dates.format.
            if (job.publishedAt.isNotEmpty()) Text("Tayang ${Dates.format(job.publishedAt)}",
                color = TextMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Unknown status codes are shown as they are, untranslated.
 */
private fun jobLabel(status: String): String = when (status) {
    "cancelled" -> "Dibatalkan"; "pending_approval" -> "Menunggu persetujuan"
    "needs_revision" -> "Perlu revisi"; "draft" -> "Draf"; "rejected" -> "Ditolak"
    "available" -> "Tersedia"; "closed" -> "Selesai"; else -> status
}
