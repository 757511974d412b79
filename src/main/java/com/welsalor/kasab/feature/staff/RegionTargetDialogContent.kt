package com.welsalor.kasab.feature.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsalor.kasab.feature.onboarding.RegionNode
import com.welsalor.kasab.ui.components.EmptyState
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary
import com.welsalor.kasab.ui.theme.warningContainer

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
    wide: MutableState<String>,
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
        // An empty or blank string hides the warning card.
        if (wide.value.isNotBlank()) {
            Card(colors = CardDefaults.cardColors(containerColor = warningContainer)) {
                Text(
                    wide.value,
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
            // The snapshot is used for labels, while the click handlers read stack.value again
            // when they run.
            val stackVal = stack.value
            // Breadcrumb clicks only change stack; rows and loading are not touched here.
            TextButton(onClick = { stack.value = emptyList() }) {
                Text(
                    "Semua",
                    fontWeight = if (stack.value.isEmpty()) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
            for (i in stackVal.indices) {
                // take(i + 1) keeps the path up to and including the clicked crumb. For example,
                // with three entries, clicking the first leaves one.
                TextButton(onClick = { stack.value = stack.value.take(i + 1) }) {
                    Text(
                        stackVal[i].second,
                        fontWeight = if (i == stack.value.lastIndex) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
        val rowIds = rows.value.map { it.id }.toSet()
        // The isNotEmpty guard is needed because all() is true on an empty list. Without it, an
        // empty level would show the tick as checked.
        val allInLevelSelected = rowIds.isNotEmpty() && rowIds.all { it in selected }
        Row(
            modifier = Modifier.fillMaxWidth().clickable {
                // This toggles only this level's ids and keeps selections from other levels. For
                // example, with selected {a, x} and rows {a, b}, the first click gives {a, b, x}
                // and the next gives {x}.
                onChange(if (allInLevelSelected) selected - rowIds else selected + rowIds)
                // Level 4 is the lowest; any higher level covers everything beneath it.
                wide.value = if (!allInLevelSelected && level != "4") "Tingkat $level mencakup semua anggota di dalamnya." else ""
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With onCheckedChange null the checkbox only displays state, and the row's clickable
            // does the toggle.
            Checkbox(checked = allInLevelSelected, onCheckedChange = null)
            Text("Pilih semua di tingkat ini", style = MaterialTheme.typography.bodySmall, color = primaryDark)
        }
        Spacer(Modifier.height(Spacing.xs))
        Box(Modifier.fillMaxWidth().heightIn(max = 300.dp), contentAlignment = Alignment.TopStart) {
            // Loading is checked first, so an empty list shows no empty-state message while
            // loading.
            if (loading.value) LoadingState()
            else if (rows.value.isEmpty()) EmptyState("Tidak ada wilayah.", hint = "Kembali ke tingkat sebelumnya.")
            else Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                for (region in rows.value) {
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // This is checked against the selected set from the current
                            // composition, not the result of an earlier onChange.
                            val isSel = region.id in selected
                            onChange(if (isSel) selected - region.id else selected + region.id)
                            // Each click overwrites the warning, so it reflects only the latest
                            // action. Deselecting, or selecting at level 4, clears it.
                            wide.value = if (!isSel && level != "4") {
                                "${region.name} mencakup semua anggota di dalamnya."
                            } else ""
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = region.id in selected, onCheckedChange = null)
                        Text(region.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = textPrimary)
                        // level is compared as the string "4".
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
            // This clears the selection across all levels but leaves any warning text in place.
            TextButton(onClick = { onChange(emptySet()) }) { Text("Kosongkan") }
            TextButton(onClick = onClose) { Text("Selesai") }
        }
    }
}
