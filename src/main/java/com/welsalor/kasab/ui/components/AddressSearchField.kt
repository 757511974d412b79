/*
 * Shows a text field whose typed query, once trimmed to at least minChars, is debounced and passed
 * to a caller-supplied suspend search, with the results listed in a scrollable dropdown below.
 * Typing sets the local open flag, and together with query that flag keys the search effect. A
 * second effect scrolls the dropdown into view whenever results, searching status or open change.
 * The caller owns query and the picked label, while rows, open and searching are local state that
 * a pick or cancel resets.
 */
package com.welsalor.kasab.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.ui.theme.surfaceVariant
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary
import kotlinx.coroutines.delay

/**
 * Field pencarian alamat dengan daftar pilihan dropdown.
 *
 * - search: cara cari daftar.
 * - labelOf: teks yang ditampilkan tiap pilihan.
 * - onPick: dipanggil saat user klik satu pilihan.
 * - pickedLabel: teks wilayah terpilih; ditampilkan bila tidak kosong.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun <T> AddressSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    pickedLabel: String,
    search: suspend (String) -> List<T>,
    labelOf: (T) -> String,
    onPick: (T) -> Unit,
    modifier: Modifier = Modifier,
    minChars: Int = 3,
) {
    // Last search results; emptied when the query is too short or a row is picked.
    var rows by remember { mutableStateOf<List<T>>(emptyList()) }
    // Set only by typing and cleared by pick or cancel, so a query changed from outside does not
    // open the list by itself.
    var open by remember { mutableStateOf(false) }
    // Aktif selama jeda debounce dan pencarian; daftar menampilkan "Mencari..."
    // sampai hasil masuk.
    var searching by remember { mutableStateOf(false) }
    // Menggulir daftar dropdown ke dalam tampilan saat hasil atau status berubah.
    val listIntoView = remember { BringIntoViewRequester() }

    // Each new query or open value cancels the running effect, including its delay, so search runs
    // only after 300 ms without typing; typing "Sum" then "Sumb" within 300 ms searches only
    // "Sumb".
    LaunchedEffect(query, open) {
        if (!open) return@LaunchedEffect
        val q = query.trim()
        // With minChars 3, "  ab " trims to "ab" (length 2), so results are cleared and search is
        // never called.
        if (q.length < minChars) {
            rows = emptyList()
            searching = false
            return@LaunchedEffect
        }
        searching = true
        delay(300) // debounce
        // A thrown error becomes an empty list, which the dropdown shows as the not-found message.
        rows = runCatching { search(q) }.getOrElse { emptyList() }
        searching = false
    }

    // Exceptions from bringIntoView are swallowed so a failed scroll never breaks composition.
    LaunchedEffect(rows, searching, open) {
        // Same condition as the dropdown below, so a scroll is requested only while the
        // requester's list is composed.
        if (open && query.trim().length >= minChars) {
            runCatching { listIntoView.bringIntoView() }
        }
    }

    Column(modifier = modifier) {
        OutlinedTextField(
            value = query,
            onValueChange = {
                onQueryChange(it)
                open = true
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Desa / kelurahan") },
            placeholder = { Text("minimal $minChars huruf") },
            singleLine = true,
        )

        // Shown whether or not the dropdown is open.
        if (pickedLabel.isNotBlank()) {
            Text(
                "Terpilih: $pickedLabel",
                modifier = Modifier.padding(top = 4.dp),
                color = textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The list is capped at 228 dp and scrolls inside itself, with the cancel row at its
        // bottom.
        if (open && query.trim().length >= minChars) {
            Column(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth()
                    .bringIntoViewRequester(listIntoView)
                    .clip(RoundedCornerShape(12.dp))
                    .background(surfaceVariant)
                    .heightIn(max = 228.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // searching is checked first so old rows are hidden while the next query waits out
                // its debounce.
                when {
                    searching -> Text("Mencari...", modifier = Modifier.padding(12.dp), color = textMuted)
                    rows.isEmpty() -> Text("Desa tidak ditemukan.", modifier = Modifier.padding(12.dp), color = textMuted)
                    else -> rows.forEach { row ->
                        Text(
                            labelOf(row),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Setting open to false restarts the search effect, which then
                                    // returns at once, so no search follows the pick.
                                    onPick(row)
                                    open = false
                                    rows = emptyList()
                                }
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            color = textPrimary,
                        )
                    }
                }
                // Tutup dropdown tanpa memilih.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Only closes the list; query and rows stay, and the next keystroke reopens it
                    // and searches again.
                    TextButton(onClick = { open = false }) { Text("Batal", color = textMuted) }
                }
            }
        }
    }
}
