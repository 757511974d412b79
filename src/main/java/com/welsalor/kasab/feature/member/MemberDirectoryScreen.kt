/*
 * Renders the staff member list from one state flow of the view model and forwards every user
 * action to a view model method: status chips, search text, filter chips, region pickers, paging,
 * approve and reject. The screen only reads the resulting state back. Local UI state is limited to
 * two things: whether the filter panel is open, and which row the reject dialog is for. The
 * dropdowns and the dialog keep their own remembered state. Filters builds its chips and pickers
 * from the lists and selections held in state, MemberCard draws one row with decision buttons
 * gated by the caller, and RejectDialog collects a reason before vm.reject is called.
 */
package com.welsalor.kasab.feature.member

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.core.util.Dates
import com.welsalor.kasab.feature.onboarding.RegionNode
import com.welsalor.kasab.feature.staff.MemberRow
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.BadgeTone
import com.welsalor.kasab.ui.components.EmptyState
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.LoadMore
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.RoleBadge
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.SectionCard
import com.welsalor.kasab.ui.components.StatusBadge
import com.welsalor.kasab.ui.components.StatusTone
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.appBackground
import com.welsalor.kasab.ui.theme.border
import com.welsalor.kasab.ui.theme.success
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary

/**
 * Member directory for staff, shared by the approval queue (`admin`) and the filtered directory
 * (`memberdir?…`): status, search, filters, the member rows with paging, and approve / reject for
 * pending registrations. [canManage] is handed in by both routes; nothing here uses it.
 */
@Composable
fun MemberDirectoryScreen(
    vm: MemberDirectoryViewModel,
    canApprove: Boolean,
    canManage: Boolean,
    onBack: () -> Unit,
    onProfile: () -> Unit,
    onOpenMember: (String) -> Unit,
) {
    // Every value the list reads comes from this one snapshot, so a new state from the view model
    // is what changes the screen.
    val state by vm.state.collectAsState()
    // Panel visibility is remembered in this composition, not held by the view model, so it starts
    // closed again when the screen re-enters composition.
    var showFilters by remember { mutableStateOf(false) }
    // Non-null only while the reject dialog is open; it keeps the whole row so the dialog can show
    // a name and still pass the right userId to vm.reject.
    var rejecting by remember { mutableStateOf<MemberRow?>(null) }

    Column(Modifier.fillMaxSize().background(appBackground)) {
        AppHeader(onProfile = onProfile, onBack = onBack, staff = true)
        // The subtitle joins the total with the label of the current status; for example, a total
        // of 42 gives "42 anggota · " followed by whatever StatusTone.label returns for that
        // status.
        ScreenTitle("Anggota", subtitle = "${state.total} anggota · ${StatusTone.label(state.status)}", staff = true)

        // The chips, search and filter panel are lazy items too, so they scroll away together with
        // the member rows.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = Spacing.lg, top = Spacing.md, end = Spacing.lg, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            item {
                ChipRow {
                    // A chip shows as selected only when its status string equals state.status; a
                    // tap hands the status to the view model and changes nothing locally.
                    STATUSES.forEach { s -> Chip(StatusTone.label(s), state.status == s) { vm.setStatus(s) } }
                }
            }
            item {
                // Each keystroke goes to vm.setQuery, and the field displays state.query, so the
                // shown text is whatever the view model stores.
                OutlinedTextField(
                    value = state.query,
                    onValueChange = vm::setQuery,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Cari nama anggota") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                )
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { showFilters = !showFilters }) {
                        Text(if (showFilters) "Sembunyikan filter" else "Tampilkan filter")
                    }
                    Spacer(Modifier.weight(1f))
                    // Reset is left to the view model; showFilters is not touched, so an open
                    // panel stays open with the reset values.
                    TextButton(onClick = vm::resetFilters) { Text("Atur ulang") }
                }
            }
            // While the panel is hidden, Filters leaves composition, and any region dropdown left
            // open forgets its expanded flag.
            if (showFilters) item { Filters(state, vm) }
            // The banner appears only for a non-empty error string, and its retry action calls
            // vm.load.
            if (state.error.isNotEmpty()) item { ErrorBanner(state.error, onRetry = vm::load) }
            if (state.notice.isNotEmpty()) item {
                Text(state.notice, color = success, style = MaterialTheme.typography.bodyMedium)
            }
            when {
                // Loading wins over rows, so any held rows are hidden while loading is true. The
                // empty state shows only when loading is false and rows is empty. Otherwise rows
                // are keyed by userId, which must be unique within rows. canDecide needs both the
                // approve right and a "pending" row. busy disables the buttons on every card while
                // any busyId is set, and working marks the one card whose userId equals busyId.
                state.loading -> item { LoadingState() }
                state.rows.isEmpty() -> item { EmptyState("Belum ada anggota.", message = "Ubah status atau filter untuk melihat anggota lain.") }
                else -> items(state.rows, key = { it.userId }) { row ->
                    MemberCard(
                        row = row,
                        canDecide = canApprove && row.status == "pending",
                        busy = state.busyId.isNotEmpty(),
                        working = state.busyId == row.userId,
                        onClick = { onOpenMember(row.userId) },
                        onApprove = { vm.approve(row.userId) },
                        onReject = { rejecting = row },
                    )
                }
            }
            // Load more is offered only when not loading and a next token is held; its loading
            // argument is false because, while state.loading is true, the list shows LoadingState
            // instead.
            if (!state.loading && state.nextToken.isNotEmpty()) item { LoadMore(false, vm::loadMore) }
        }
    }

    // The dialog sits outside the Column and shows while rejecting is set. Its name falls back to
    // the email when fullName is blank. Confirm clears rejecting before calling vm.reject, so the
    // dialog closes at once; dismiss only clears it.
    rejecting?.let { row ->
        RejectDialog(
            name = row.fullName.ifBlank { row.email },
            onDismiss = { rejecting = null },
            onConfirm = { reason ->
                rejecting = null
                vm.reject(row.userId, reason)
            },
        )
    }
}

/** Member statuses the directory can list. */
private val STATUSES = listOf("pending", "active", "rejected")

/** Staff roles the role filter offers. */
private val ROLES = listOf("supervisor" to "Supervisor", "admin" to "Admin", "super_admin" to "Super Admin")

/**
 * Every chip's selected look is computed from state fields, and every tap calls a single view
 * model setter, so the panel keeps no selection state of its own.
 */
@Composable
private fun Filters(state: MemberDirectoryUiState, vm: MemberDirectoryViewModel) {
    SectionCard("Filter") {
        FilterLabel("Jenis kelamin")
        ChipRow {
            // The empty gender code stands for all, so "Semua" is selected exactly when
            // state.gender is empty.
            listOf("" to "Semua", "L" to "Laki-laki", "P" to "Perempuan").forEach { (code, label) ->
                Chip(label, state.gender == code) { vm.setGender(code) }
            }
        }
        FilterLabel("Umur")
        ChipRow {
            // No age filter is encoded as -1 for both ends, and the "Semua" chip checks both.
            Chip("Semua", state.ageFrom == -1 && state.ageTo == -1) { vm.setAgeBucket(-1, -1) }
            // A bucket's upper end may be null; null is sent and compared as -1. For example, a
            // bucket (from, null) calls setAgeBucket(from, -1) and is selected when ageTo is -1.
            AGE_BUCKETS.forEach { (from, to) ->
                Chip(ageBucketLabel(from, to), state.ageFrom == from && state.ageTo == (to ?: -1)) {
                    vm.setAgeBucket(from, to ?: -1)
                }
            }
        }
        FilterLabel("Wilayah")
        // Region levels are numbered 1 to 4. Each picker below the province is enabled only once
        // the level above has a selection. A pick passes the node, or null for "Semua", together
        // with its level number.
        RegionPicker("Provinsi", state.region.province, state.provinces, true) { vm.selectRegion(1, it) }
        RegionPicker("Kabupaten/Kota", state.region.regency, state.regencies, state.region.province != null) { vm.selectRegion(2, it) }
        RegionPicker("Kecamatan", state.region.district, state.districts, state.region.regency != null) { vm.selectRegion(3, it) }
        RegionPicker("Desa/Kelurahan", state.region.village, state.villages, state.region.district != null) { vm.selectRegion(4, it) }
        // The platform section appears only once the platform list is non-empty.
        if (state.platforms.isNotEmpty()) {
            FilterLabel("Sosmed")
            ChipRow {
                // Platforms, occupations and roles are multi-select. A chip is selected when its
                // id is in the matching set in state, and a tap toggles that id.
                state.platforms.forEach { p -> Chip(p.name, p.id in state.platformIds) { vm.togglePlatform(p.id) } }
            }
        }
        if (state.occCats.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FilterLabel("Pekerjaan")
                Spacer(Modifier.weight(1f))
                // The clear button appears only while at least one occupation id is chosen.
                if (state.occupationIds.isNotEmpty()) TextButton(onClick = vm::clearOccupations) { Text("Hapus pilihan") }
            }
            // Each category shows its name as a muted caption, followed by a chip row of its
            // subcategories; only subcategory ids can be selected.
            state.occCats.forEach { cat ->
                Text(cat.name, color = textMuted, style = MaterialTheme.typography.labelSmall)
                ChipRow {
                    cat.subs.forEach { sub -> Chip(sub.name, sub.id in state.occupationIds) { vm.toggleOccupation(sub.id) } }
                }
            }
        }
        FilterLabel("Peran")
        ChipRow {
            // Role chips come from the fixed ROLES pairs: the first value is the id sent to
            // toggleRole, the second is the label shown.
            ROLES.forEach { (id, label) -> Chip(label, id in state.roles) { vm.toggleRole(id) } }
        }
    }
}

/**
 * The top padding separates each label from the control above it inside the card.
 */
@Composable
private fun FilterLabel(text: String) {
    Text(
        text,
        color = textPrimary,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = Spacing.sm),
    )
}

/**
 * Chips go in a horizontally scrolling row, so long lists run off to the side instead of wrapping,
 * and each row remembers its own scroll offset.
 */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) { content() }
}

/**
 * This wrapper gives every chip in the panel the same FilterChip setup, with only a text label.
 */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

/** Read-only dropdown over one region level; "Semua" clears the level. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RegionPicker(
    label: String,
    selected: RegionNode?,
    options: List<RegionNode>,
    enabled: Boolean,
    onPick: (RegionNode?) -> Unit,
) {
    // Each picker keeps its own open flag, and the box toggles it only while enabled, so a
    // disabled level never opens.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { if (enabled) expanded = !expanded },
        modifier = Modifier.padding(top = Spacing.xs),
    ) {
        // The field ignores edits and only shows the selected node's name; with no selection it is
        // empty, so the "Semua" placeholder shows.
        OutlinedTextField(
            value = selected?.name.orEmpty(),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(type = MenuAnchorType.PrimaryNotEditable),
            enabled = enabled,
            readOnly = true,
            label = { Text(label) },
            placeholder = { Text("Semua") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        )
        // The first item passes null to clear this level, and the options follow in list order;
        // every pick also closes the menu.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(text = { Text("Semua") }, onClick = { onPick(null); expanded = false })
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option.name) }, onClick = { onPick(option); expanded = false })
            }
        }
    }
}

/**
 * Draws one member row: the header line, optional detail lines, role and rejection badges, and,
 * only when canDecide is true, the approve and reject buttons.
 */
@Composable
private fun MemberCard(
    row: MemberRow,
    canDecide: Boolean,
    busy: Boolean,
    working: Boolean,
    onClick: () -> Unit,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, border),
    ) {
        Column(Modifier.padding(Spacing.lg)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank full name falls back to the email, so the title is never empty unless
                // both are blank.
                Text(
                    row.fullName.ifBlank { row.email },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                StatusBadge(StatusTone.label(row.status), StatusTone.tone(row.status))
            }
            if (row.email.isNotBlank()) Text(row.email, color = textMuted, style = MaterialTheme.typography.bodySmall)
            // Only non-blank details are joined. For example, village "Sukamaju", a blank
            // occupation and whatsapp "0812" give "Sukamaju · 0812"; when all three are blank, no
            // line is drawn.
            val meta = listOf(row.villageName, row.occupationName, row.whatsapp).filter { it.isNotBlank() }.joinToString(" · ")
            if (meta.isNotEmpty()) Text(meta, color = textMuted, style = MaterialTheme.typography.bodySmall)
            if (row.submittedAt.isNotBlank()) {
                // The submission time is shown only when present and is formatted through
                // Dates.format.
                Text("Diajukan ${Dates.format(row.submittedAt)}", color = textMuted, style = MaterialTheme.typography.labelSmall)
            }
            if (row.roles.isNotEmpty()) {
                Spacer(Modifier.height(Spacing.xs))
                // Roles are laid out as badges in one non-scrolling row.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { row.roles.forEach { RoleBadge(it) } }
            }
            if (row.rejectedReason.isNotBlank()) {
                Spacer(Modifier.height(Spacing.xs))
                // A non-blank rejection reason is shown as a badge in the bad tone.
                StatusBadge(row.rejectedReason, BadgeTone.Bad)
            }
            if (canDecide) {
                Spacer(Modifier.height(Spacing.sm))
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // Both buttons are disabled on every card while busy is true; only the card
                    // that is working swaps its approve label to the progress text.
                    Button(onClick = onApprove, enabled = !busy, modifier = Modifier.weight(1f)) {
                        Text(if (working) "Memproses..." else "Setujui")
                    }
                    OutlinedButton(onClick = onReject, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Tolak") }
                }
            }
        }
    }
}

/**
 * The reason starts empty each time the dialog enters composition. Confirm is enabled only for
 * non-blank text and sends it trimmed, so "  spam  " becomes "spam".
 */
@Composable
private fun RejectDialog(name: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var reason by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Tolak pendaftaran?") },
        text = {
            Column {
                Text("Pendaftaran $name akan ditolak. Tulis alasannya untuk anggota.", color = textMuted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(Spacing.sm))
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    label = { Text("Alasan") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(enabled = reason.isNotBlank(), onClick = { onConfirm(reason.trim()) }) { Text("Tolak") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    )
}
