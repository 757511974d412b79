/*
 * Three dialogs let a user pick a set of string IDs: from grouped checklist items, from members
 * found by a search function, or from regions browsed level by level. Each public dialog keeps
 * only its short-lived state in remembered state: search text, results, loading flag, label map or
 * region path. It passes that state into a matching content composable inside a Dialog card. The
 * selected set is never stored here. Each screen renders the caller's set and reports every change
 * as a whole new set through onChange, so the caller must pass the new set back before the
 * checkboxes update.
 */
package com.welsalor.kasab.feature.staff

import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.welsalor.kasab.feature.onboarding.RegionNode
import kotlinx.coroutines.delay
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.ui.components.EmptyState
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.TextMuted
import com.welsalor.kasab.ui.theme.TextPrimary
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary
import com.welsalor.kasab.ui.theme.warningContainer

/**
 * Items of each group are pairs used as (id, label). Only ids go into the selection, and only
 * labels are matched by the search text.
 */
@Composable
fun ChecklistDialog(
    title: String,
    subtitle: String,
    groups: List<ChecklistGroup>,
    selected: Set<String>,
    onChange: (Set<String>) -> Unit,
    onClose: () -> Unit,
    searchable: Boolean = false,
) {
    val query = remember { mutableStateOf("") }
    // Recomputed on every recomposition. An item stays when the query is blank or its label
    // contains the query ignoring case, so "ba" keeps "Bandung" but drops "Jakarta". Groups left
    // with no items are kept here and skipped when rendered.
    val filteredGroups = groups.map { group ->
        ChecklistGroup(
            label = group.label,
            items = group.items.filter { query.value.isBlank() || it.second.contains(query.value, ignoreCase = true) },
        )
    }
    // The Dialog only reports dismissal through onClose; the dialog goes away only when the caller
    // stops composing it.
    androidx.compose.ui.window.Dialog(onDismissRequest = onClose) {
        Card(shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            ChecklistDialogContent(
                title = title,
                subtitle = subtitle,
                searchable = searchable,
                query = query,
                visible = filteredGroups,
                onChange = onChange,
                selected = selected,
                onClose = onClose,
            )
        }
    }
}

/**
 * Runs a member search through the caller's suspend search function. A local id-to-label map lets
 * chosen members show a readable name after the result list has changed.
 */
@Composable
fun MemberTargetDialog(
    selected: Set<String>,
    labelOf: Map<String, String>,
    onChange: (Set<String>) -> Unit,
    onClose: () -> Unit,
    search: suspend (String) -> List<MemberRow>,
) {
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf(emptyList<MemberRow>()) }
    // Starts true, so the first frame shows a spinner until the first effect run finishes.
    val loading = remember { mutableStateOf(true) }
    // Seeded once from labelOf. Later changes to labelOf are not picked up because remember has no
    // key, and the content screen edits this copy as members are picked or removed.
    val known = remember { mutableStateOf(labelOf) }
    // Remembered per search function, so the same lambda is reused across recompositions. It reads
    // the query when it runs rather than capturing it.
    val load = remember(search) {
        suspend {
            loading.value = true
            // Searches need at least three characters and are debounced while typing.
            if (query.value.length >= 3) {
                delay(400)
                results.value = search(query.value)
            } else {
                // Short queries clear old results, so the list never shows matches for text that
                // is no longer in the field.
                results.value = emptyList()
            }
            loading.value = false
        }
    }
    // Keyed on the query text, so each keystroke cancels the running coroutine, even one still
    // waiting in delay, and starts a fresh one. Only text left unchanged for 400 ms reaches
    // search. A cancelled run never resets loading, but the next run sets it again.
    LaunchedEffect(query.value) { load() }
    androidx.compose.ui.window.Dialog(onDismissRequest = onClose) {
        Card(shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            MemberTargetDialogContent(
                query = query,
                selected = selected,
                onChange = onChange,
                names = known,
                loading = loading,
                rows = results,
                onClose = onClose,
            )
        }
    }
}

/**
 * Browses regions one level at a time through the caller's load(parent, level) function. Any
 * listed region, or every region at a level, can be added to the selection.
 */
@Composable
fun RegionTargetDialog(
    selected: Set<String>,
    onChange: (Set<String>) -> Unit,
    onClose: () -> Unit,
    load: suspend (String, String) -> List<RegionNode>,
) {
    // Path of opened regions as (id, name) pairs, top level first. It drives both the breadcrumb
    // and which level is fetched.
    val levels = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    val options = remember { mutableStateOf(emptyList<RegionNode>()) }
    val loading = remember { mutableStateOf(true) }
    // Blank means no warning. Only the tick handlers in the content screen set or clear it, and
    // changing the path does not reset it.
    val warning = remember { mutableStateOf("") }
    // Level is one more than the path depth, and parent is the last opened id or "0" at the top.
    // An empty path asks load("0", "1"); after opening region 31 it asks load("31", "2").
    val level = (levels.value.size + 1).toString()
    val parent = levels.value.lastOrNull()?.first ?: "0"
    val reloadKey = levels.value
    val fetch = remember(load, parent, level) {
        suspend {
            loading.value = true
            options.value = load(parent, level)
            loading.value = false
        }
    }
    // Refetches whenever the path list changes. Fetch is rebuilt for the new parent and level in
    // the same composition, so the relaunched effect calls the matching loader. Until the new load
    // returns, options still hold the previous level's rows.
    LaunchedEffect(reloadKey) { fetch() }
    androidx.compose.ui.window.Dialog(onDismissRequest = onClose) {
        Card(shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            RegionTargetDialogContent(
                onChange = onChange,
                selected = selected,
                level = level,
                warning = warning,
                stack = levels,
                rows = options,
                loading = loading,
                onClose = onClose,
            )
        }
    }
}

/**
 * Renders the checklist body. Group ticks and item rows build their new set from the current
 * selected set, so each click reports one complete replacement set.
 */
@Composable
internal fun ColumnScope.ChecklistDialogContent(
    title: String,
    subtitle: String,
    searchable: Boolean,
    query: MutableState<String>,
    visible: List<ChecklistGroup>,
    onChange: (Set<String>) -> Unit,
    selected: Set<String>,
    onClose: () -> Unit,
) {
  Column(
    modifier = Modifier.padding(Spacing.lg),
  ) {
    Text(
      text = title,
      style = MaterialTheme.typography.titleMedium,
      color = textPrimary,
      fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(Spacing.xs))
    Text(
      text = subtitle,
      style = MaterialTheme.typography.bodySmall,
      color = textMuted,
    )
    if (searchable) {
      Spacer(Modifier.height(Spacing.sm))
      OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Cari") },
        singleLine = true,
      )
    }
    Spacer(Modifier.height(Spacing.sm))
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(max = 320.dp),
    ) {
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .verticalScroll(rememberScrollState()),
      ) {
        // Also true when there are no groups at all, because all() on an empty list returns true.
        if (visible.all { it.items.isEmpty() }) {
          EmptyState(
            title = "Tidak ada pilihan.",
            message = "Ubah kata kunci pencarian.",
          )
        } else {
          for (group in visible) {
            if (group.items.isEmpty()) continue
            // Judged only over items that pass the filter, so the group tick acts on visible items
            // only. With a and b shown and only a chosen, one click adds b and a second click
            // removes both.
            val allPicked = group.items.all { selected.contains(it.first) }
            // Toggles every item of the group at once
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .clickable {
                  val ids = group.items.map { it.first }.toSet()
                  onChange(if (allPicked) selected - ids else selected + ids)
                },
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // A null handler makes the checkbox display-only, so the row's clickable is the one
              // place that changes the selection.
              Checkbox(checked = allPicked, onCheckedChange = null)
              Text(
                text = "Pilih semua ${group.label}",
                style = MaterialTheme.typography.bodySmall,
                color = primaryDark,
              )
            }
            Text(
              text = group.label,
              style = MaterialTheme.typography.labelLarge,
              color = textPrimary,
              fontWeight = FontWeight.SemiBold,
            )
            for (kv in group.items) {
              val id = kv.first
              val itemLabel = kv.second
              Row(
                modifier = Modifier
                  .fillMaxWidth()
                  .clickable { onChange(if (selected.contains(id)) selected - id else selected + id) },
                verticalAlignment = Alignment.CenterVertically,
              ) {
                Checkbox(checked = selected.contains(id), onCheckedChange = null)
                Text(
                  text = itemLabel,
                  style = MaterialTheme.typography.bodyMedium,
                  color = textPrimary,
                )
              }
            }
            Spacer(Modifier.height(Spacing.sm))
          }
        }
      }
    }
    Spacer(Modifier.height(Spacing.sm))
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      // Clears the whole selection, including items hidden by the current filter.
      TextButton(
        onClick = { onChange(emptySet()) },
        content = { Text("Kosongkan") },
      )
      TextButton(
        onClick = onClose,
        content = { Text("Selesai") },
      )
    }
  }
}

/**
 * Renders the member picker. Which list appears depends on the query text, the loading flag and
 * whether anything is selected.
 */
@Composable
internal fun ColumnScope.MemberTargetDialogContent(
    query: MutableState<String>,
    selected: Set<String>,
    onChange: (Set<String>) -> Unit,
    names: MutableState<Map<String, String>>,
    loading: MutableState<Boolean>,
    rows: MutableState<List<MemberRow>>,
    onClose: () -> Unit
) {
    val headline = "Pilih anggota"
    val body = "Ketik minimal 3 huruf nama atau email. Anggota terpilih tetap tersimpan walau daftar berubah."
    Column(modifier = Modifier.padding(Spacing.lg)) {
        Text(text = headline, color = TextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(Spacing.xs))
        Text(text = body, color = TextMuted, style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(Spacing.sm))
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            label = { Text("Cari anggota") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(Spacing.sm))
        Box(modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp)) {
            // With an empty search field, the current selection is listed instead of search results.
            if (selected.isNotEmpty() && query.value.isBlank()) {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    Text(text = "Terpilih (${selected.size})", color = TextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                    // Labels come from the shared name map and fall back to the raw id for members
                    // whose label was never recorded.
                    for (id in selected) {
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Removing here also drops the stored label for that id.
                                onChange(selected - id)
                                names.value = names.value - id
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = true, onCheckedChange = null)
                            val label = names.value.get(id) ?: id
                            Text(text = label, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            } else when {
                // Order matters. Loading is checked first, so a search in progress shows a spinner
                // even for short input. The length check then shows the hint for one or two
                // characters, or for an empty query with nothing selected.
                loading.value -> LoadingState()
                query.value.length < 3 -> EmptyState(title = "Ketik minimal 3 huruf.", message = "Cari nama atau email anggota.")
                rows.value.isEmpty() -> EmptyState(title = "Tidak ada anggota.", message = "Coba kata kunci lain.")
                else -> Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    for (row in rows.value) {
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                val pairs = names.value
                                // The label is recorded before toggling, on both select and
                                // deselect. A member picked here still reads as "fullName (email)"
                                // in the selected list once the query is cleared; a blank name
                                // leaves just the email.
                                val label = if (row.fullName.isNotBlank()) "${row.fullName} (${row.email})" else row.email
                                names.value = pairs + (row.userId to label)
                                onChange(if (row.userId in selected) selected - row.userId else selected + row.userId)
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = row.userId in selected, onCheckedChange = null)
                            Column(modifier = Modifier.weight(1f)) {
                                // ifBlank keeps the row readable when the name is empty, and the
                                // email line below is then skipped so the email is not shown
                                // twice.
                                val title = row.fullName.ifBlank { row.email }
                                Text(text = title, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
                                if (row.fullName.isNotBlank()) {
                                    Text(text = row.email, color = TextMuted, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(Spacing.sm))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Clears both the selection and every stored label, so the selected list starts empty.
            TextButton(
                onClick = {
                    onChange(emptySet())
                    names.value = emptyMap()
                },
            ) {
                Text("Kosongkan")
            }
            TextButton(
                onClick = { onClose.invoke() },
            ) {
                Text("Tutup")
            }
        }
    }
}

/**
 * Drill-down, multi-select region picker. A breadcrumb tracks the path and a
 * button on each row descends a level. At any level all listed regions can be
 * selected at once with the "pilih semua di tingkat ini" tick; because selecting
 * an area above level 4 covers everything beneath it, a warning is shown.
 */
@Composable
private fun RegionTargetDialogContent(
    onChange: (Set<String>) -> Unit,
    selected: Set<String>,
    level: String,
    warning: MutableState<String>,
    stack: MutableState<List<Pair<String, String>>>,
    rows: MutableState<List<RegionNode>>,
    loading: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    Column(Modifier.padding(Spacing.lg)) {
        Text(
            "Pilih wilayah",
            style = MaterialTheme.typography.titleMedium,
            color = textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(Spacing.xs))
        Text(
            "Pilih satu atau beberapa wilayah. Pilih semua di tingkat ini untuk mengambil seluruh isinya.",
            style = MaterialTheme.typography.bodySmall, color = textMuted,
        )
        Spacer(Modifier.height(Spacing.sm))
        if (warning.value.isNotBlank()) {
            Card(colors = CardDefaults.cardColors(containerColor = warningContainer)) {
                Text(
                    warning.value,
                    modifier = Modifier.padding(Spacing.sm),
                    style = MaterialTheme.typography.bodySmall,
                    color = textPrimary,
                )
            }
            Spacer(Modifier.height(Spacing.sm))
        }
        // Breadcrumb.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Snapshot used to build the crumbs; the click handlers read stack.value again when
            // tapped.
            val stackVal = stack.value
            // Emptying the path returns to the top level, which the dialog refetches with parent
            // "0" and level "1".
            TextButton(onClick = { stack.value = emptyList() }) {
                Text(
                    "Semua",
                    fontWeight = if (stack.value.isEmpty()) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
            for (i in stackVal.indices) {
                // Keeps the path up to this crumb. With path [A, B, C], tapping B (i = 1) leaves
                // [A, B], so level 3 under B is loaded next.
                TextButton(onClick = { stack.value = stack.value.take(i + 1) }) {
                    Text(
                        stackVal[i].second,
                        fontWeight = if (i == stack.value.lastIndex) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
        val rowIds = rows.value.map { it.id }.toSet()
        // False for an empty level, so the tick never shows checked there. Ticking it then adds
        // nothing but can still set the level warning.
        val allInLevelSelected = rowIds.isNotEmpty() && rowIds.all { it in selected }
        Row(
            modifier = Modifier.fillMaxWidth().clickable {
                // Toggles the shown rows as a set. If all are chosen they are all removed;
                // otherwise the missing ones are added and the ones already chosen stay.
                onChange(if (allInLevelSelected) selected - rowIds else selected + rowIds)
                // Level 4 is the lowest; any higher level covers everything beneath it.
                warning.value = if (!allInLevelSelected && level != "4") "Tingkat $level mencakup semua anggota di dalamnya." else ""
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = allInLevelSelected, onCheckedChange = null)
            Text("Pilih semua di tingkat ini", style = MaterialTheme.typography.bodySmall, color = primaryDark)
        }
        Spacer(Modifier.height(Spacing.xs))
        Box(Modifier.fillMaxWidth().heightIn(max = 300.dp), contentAlignment = Alignment.TopStart) {
            // A loading level shows a spinner. A loaded but empty level asks the user to go back
            // through the breadcrumb.
            if (loading.value) LoadingState()
            else if (rows.value.isEmpty()) EmptyState("Tidak ada wilayah.", message = "Kembali ke tingkat sebelumnya.")
            else Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                for (region in rows.value) {
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            val isSel = region.id in selected
                            onChange(if (isSel) selected - region.id else selected + region.id)
                            // The warning is set only when adding above level 4 and cleared on
                            // removal, so it matches the last tick made on either control.
                            warning.value = if (!isSel && level != "4") {
                                "${region.name} mencakup semua anggota di dalamnya."
                            } else ""
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = region.id in selected, onCheckedChange = null)
                        Text(region.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = textPrimary)
                        // Level 4 rows get no Buka button, so the path never grows past three
                        // entries and level never goes past "4".
                        if (level != "4") {
                            TextButton(onClick = { stack.value = stack.value + (region.id to region.name) }) {
                                Text("Buka")
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(Spacing.sm))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Clears every region chosen at any level, not only the ones listed now; the warning
            // text is left unchanged.
            TextButton(onClick = { onChange(emptySet()) }) { Text("Kosongkan") }
            TextButton(onClick = onClose) { Text("Selesai") }
        }
    }
}
