package com.welsalor.kasab.feature.staff

import androidx.compose.foundation.clickable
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
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.TextMuted
import com.welsalor.kasab.ui.theme.TextPrimary

/**
 * Caller owns all state here and runs the search; this only renders it. The selection is never
 * mutated in place: every change passes a new set to onChange.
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
        // The capped height keeps the buttons below visible; each list branch scrolls on its own.
        Box(modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp)) {
            // With an empty search field, the current selection is listed instead of search results.
            if (selected.isNotEmpty() && query.value.isBlank()) {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    Text(text = "Terpilih (${selected.size})", color = TextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                    for (id in selected) {
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Unchecking in the selection view also drops the cached label so
                                // the map does not keep entries for removed ids.
                                onChange(selected - id)
                                names.value = names.value - id
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null handler leaves the toggle to the row's clickable, so the
                            // whole row is the tap target.
                            Checkbox(checked = true, onCheckedChange = null)
                            // Falls back to the raw id when no label was cached for it.
                            val label = names.value.get(id) ?: id
                            Text(text = label, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            } else when {
                // Loading is checked first so a pending search shows the spinner. The length check
                // then hides rows left over from an earlier query once the text drops below 3
                // characters, counting spaces.
                loading.value -> LoadingState()
                query.value.length < 3 -> EmptyState(title = "Ketik minimal 3 huruf.", hint = "Cari nama atau email anggota.")
                rows.value.isEmpty() -> EmptyState(title = "Tidak ada anggota.", hint = "Coba kata kunci lain.")
                else -> Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    for (row in rows.value) {
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                val pairs = names.value
                                val label = if (row.fullName.isNotBlank()) "${row.fullName} (${row.email})" else row.email
                                names.value = pairs + (row.userId to label)
                                onChange(if (row.userId in selected) selected - row.userId else selected + row.userId)
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = row.userId in selected, onCheckedChange = null)
                            Column(modifier = Modifier.weight(1f)) {
                                val title = row.fullName.ifBlank { row.email }
                                Text(text = title, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
                                // The email is repeated below only when the title is the name, not
                                // the email itself.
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
            // Clears the cached labels together with the selection so the two stay in step.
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
