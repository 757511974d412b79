/*
 * Shows a modal dialog for adding or viewing and editing a customer, including an address picked
 * by search plus RT/RW, street and postal code. The form lives with the caller: every field edit
 * sends a transform of `ClientForm` through `onChange`, and the dialog only reads `form` back to
 * render it. Address lookup runs through the caller's suspend `search`, and the chosen
 * `RegionNode` goes out through `onPick`, so `pickedPath` and `villageId` change only through the
 * caller. The only state the dialog owns is the free-text address query. While `saving` is true,
 * both buttons are disabled and outside dismissal is ignored.
 */
package com.welsalor.kasab.feature.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.feature.onboarding.RegionNode
import com.welsalor.kasab.ui.components.AddressSearchField
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.TextPrimary

/**
 * Modal tambah / lihat-edit CUSTOMER. Membawa ALAMAT (search-only,
 * RT/RW, kode pos) + CATATAN.
 * Search alamat ditangani oleh [AddressSearchField].
 */
@Composable
fun ClientFormDialog(
    title: String,
    form: ClientForm,
    saving: Boolean,
    error: String,
    onClose: () -> Unit,
    onChange: ((ClientForm) -> ClientForm) -> Unit,
    onSave: () -> Unit,
    search: suspend (String) -> List<RegionNode>,
    onPick: (RegionNode) -> Unit,
) {
    // teks query bebas milik dialog
    var addressQuery by remember { mutableStateOf("") }
    // Back presses and taps outside the dialog go through this wrapper, so they do nothing while a
    // save is running. It is remembered with `saving` and `onClose` as keys, so a new lambda is
    // built when either changes, and it never holds an old `saving` value.
    val onClosed = remember(saving, onClose) { { if (!saving) onClose() } }

    // Isi dialog scrollable dengan batas tinggi 460dp.
    AlertDialog(
        onDismissRequest = onClosed,
        confirmButton = {
            Button(onClick = onSave, enabled = !saving) { Text(if (saving) "Menyimpan…" else "Simpan") }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !saving) { Text("Batal") }
        },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // Each field hands `onChange` a function of the current form rather than a
                // finished copy, so the caller decides which form instance the edit is applied to.
                // This field accepts any text.
                OutlinedTextField(
                    value = form.name,
                    onValueChange = { v -> onChange { it.copy(name = v) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nama") },
                    singleLine = true,
                )
                // Free text with no filtering; the placeholder marks it optional, but the dialog
                // does no checking itself.
                OutlinedTextField(
                    value = form.contactName,
                    onValueChange = { v -> onChange { it.copy(contactName = v) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nama kontak") },
                    placeholder = { Text("Opsional") },
                    singleLine = true,
                )
                // The phone keyboard type only changes the on-screen keyboard; pasted or typed
                // non-digit characters are still stored unchanged.
                OutlinedTextField(
                    value = form.phone,
                    onValueChange = { v -> onChange { it.copy(phone = v) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Telepon") },
                    placeholder = { Text("Opsional") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                // The email keyboard is only an input hint; the dialog does no format check, so
                // checks, if any, must be done elsewhere.
                OutlinedTextField(
                    value = form.email,
                    onValueChange = { v -> onChange { it.copy(email = v) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email") },
                    placeholder = { Text("Opsional") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                // Multi-line with at least two visible lines, so notes can hold line breaks,
                // unlike the single-line fields above.
                OutlinedTextField(
                    value = form.notes,
                    onValueChange = { v -> onChange { it.copy(notes = v) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Catatan") },
                    placeholder = { Text("Opsional") },
                    singleLine = false,
                    minLines = 2,
                )
                // Heading for the address group; every field below it is optional.
                Text("Alamat (opsional)", style = MaterialTheme.typography.titleSmall, color = TextPrimary)
                // Cari dulu, pilih, lalu tambah RT/RW + jalan di bawah.
                AddressSearchField(
                    query = addressQuery,
                    onQueryChange = { addressQuery = it },
                    // path pilihan baru; tanpa pilihan tapi dengan desa
                    // tersimpan, tampilkan petunjuk.
                    pickedLabel = when {
                        // A new pick in this session takes priority, and its full path is shown as
                        // the chosen label.
                        form.pickedPath.isNotEmpty() -> form.pickedPath
                        // With no new pick but a stored village id above zero, a hint about the
                        // saved address is shown. When the id is zero or below and the path is
                        // empty, the label is empty.
                        form.villageId > 0 -> "Alamat tersimpan, pilih ulang bila ingin mengubah."
                        else -> ""
                    },
                    search = search,
                    labelOf = { it.path },
                    onPick = onPick,
                )
                // RT/RW hanya angka, maks. 3 digit.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The filter runs on every change, including pastes. For example, "12a34"
                    // becomes "1234" and then "123", so the stored RT is always at most three
                    // digits.
                    OutlinedTextField(
                        value = form.rt,
                        onValueChange = { v -> onChange { it.copy(rt = v.filter(Char::isDigit).take(3)) } },
                        modifier = Modifier.weight(1f),
                        label = { Text("RT") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    // Same rule as RT: for example, "0-5" is stored as "05".
                    OutlinedTextField(
                        value = form.rw,
                        onValueChange = { v -> onChange { it.copy(rw = v.filter(Char::isDigit).take(3)) } },
                        modifier = Modifier.weight(1f),
                        label = { Text("RW") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
                // Street has no `singleLine`, so long entries wrap onto several lines, and no
                // characters are filtered.
                OutlinedTextField(
                    value = form.street,
                    onValueChange = { v -> onChange { it.copy(street = v) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Jalan") },
                    placeholder = { Text("Opsional") },
                )
                // Only digits are kept, up to five. For example, "40 1155" becomes "401155" and
                // then "40115".
                OutlinedTextField(
                    value = form.postalCode,
                    onValueChange = { v -> onChange { it.copy(postalCode = v.filter(Char::isDigit).take(5)) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Kode pos") },
                    placeholder = { Text("Opsional") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // An empty string means there is no error, so the red message line is left out
                // entirely instead of taking up empty space.
                if (error.isNotEmpty()) {
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
