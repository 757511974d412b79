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
    var query by remember { mutableStateOf("") }
    // Groups stay even when the filter empties them; a blank query shows every item, and matching
    // ignores case on the label.
    val filteredGroups = groups.map { group ->
        ChecklistGroup(
            label = group.label,
            items = group.items.filter { query.isBlank() || it.second.contains(query, ignoreCase = true) },
        )
    }
    androidx.compose.ui.window.Dialog(onDismissRequest = onClose) {
        Card(shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            ChecklistContent(
                title = title,
                subtitle = subtitle,
                searchable = searchable,
                query = query,
                filteredGroups = filteredGroups,
                onChange = onChange,
                onQueryChange = { query = it },
                selected = selected,
                onClose = onClose,
            )
        }
    }
}

@Composable
fun MemberTargetDialog(
    selected: Set<String>,
    labelOf: Map<String, String>,
    onChange: (Set<String>) -> Unit,
    onClose: () -> Unit,
    search: suspend (String) -> List<MemberRow>,
) {
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<MemberRow>()) }
    var loading by remember { mutableStateOf(true) }
    // Seeded once from labelOf; later changes to labelOf do not reach known.
    var known by remember { mutableStateOf(labelOf) }
    // The lambda reads query when it runs, not when it is created, so it only needs rebuilding
    // when search changes.
    val load = remember(search) {
        suspend {
            loading = true
            // Searches need at least three characters and are debounced while typing.
            if (query.length >= 3) {
                // LaunchedEffect restarts on every query change and cancels the running load, so a
                // keystroke within 400 ms drops the pending search; only a pause reaches the
                // network.
                delay(400)
                results = search(query)
            } else {
                results = emptyList()
            }
            loading = false
        }
    }
    LaunchedEffect(query) { load() }
    androidx.compose.ui.window.Dialog(onDismissRequest = onClose) {
        Card(shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            MemberContent(
                query = query,
                onQueryChange = { query = it },
                selected = selected,
                onChange = onChange,
                known = known,
                onKnownChange = { known = it },
                loading = loading,
                results = results,
                onClose = onClose,
            )
        }
    }
}

@Composable
fun RegionTargetDialog(
    selected: Set<String>,
    onChange: (Set<String>) -> Unit,
    onClose: () -> Unit,
    load: suspend (String, String) -> List<RegionNode>,
) {
    var levels by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var options by remember { mutableStateOf(emptyList<RegionNode>()) }
    var loading by remember { mutableStateOf(true) }
    var expandedId by remember { mutableStateOf("") }
    // Levels are 1-based and start at the root parent "0": with nothing drilled into, this loads
    // level "1" under "0"; after one pick it loads level "2" under that pick's id.
    val level = (levels.size + 1).toString()
    val parent = levels.lastOrNull()?.first ?: "0"
    val reloadKey = levels
    val fetch = remember(load, parent, level) {
        suspend {
            loading = true
            options = load(parent, level)
            loading = false
        }
    }
    // A new levels list cancels any unfinished load, so options from a level already left are
    // never shown.
    LaunchedEffect(reloadKey) { fetch() }
    androidx.compose.ui.window.Dialog(onDismissRequest = onClose) {
        Card(shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            RegionContent(
                onChange = onChange,
                selected = selected,
                level = level,
                expandedId = expandedId,
                onExpandedIdChange = { expandedId = it },
                levels = levels,
                onLevelsChange = { levels = it },
                options = options,
                loading = loading,
                onClose = onClose,
            )
        }
    }
}
