package com.welsalor.kasab.feature.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsalor.kasab.ui.components.EmptyState
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary
import com.welsalor.kasab.ui.theme.Spacing

/**
 * Stateless apart from the scroll position. The caller owns the query and the selection, and must
 * feed each onChange result back as selected.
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
    // The list is capped at 320dp and scrolls inside, which keeps the buttons below it in view.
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
        // all() is true for an empty list, so no groups at all also shows the empty state.
        if (visible.all { it.items.isEmpty() }) {
          EmptyState(
            message = "Tidak ada pilihan.",
            supportMessage = "Ubah kata kunci pencarian.",
          )
        } else {
          for (group in visible) {
            // Empty groups are skipped so no lone "select all" row or header is drawn.
            if (group.items.isEmpty()) continue
            // Computed from the current selection, so a partly picked group becomes fully picked
            // on click. For example, group {a,b} with selection {a} becomes {a,b}, while selection
            // {a,b,c} becomes {c}.
            val allPicked = group.items.all { selected.contains(it.first) }
            // Toggles every item of the group at once
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .clickable {
                  val ids = group.items.map { it.first }.toSet()
                  // Set subtraction and union only touch this group's ids, so picks in other
                  // groups and in items hidden by the search survive.
                  onChange(if (allPicked) selected - ids else selected + ids)
                },
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // A null onCheckedChange leaves the row's clickable as the only toggle, so one tap
              // never fires onChange twice.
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
      // Clears every id, including ones hidden by the current search filter.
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
