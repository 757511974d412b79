/*
 * Holds a plain-text editor with a preview toggle and a small dialog for inserting links.
 * RichTextEditor owns no text: the text lives in the caller's value and flows back through
 * onValueChange. Every edit path (typing, the list buttons and the link dialog) goes through
 * applyChange, so the maxLength cap covers all of them. LinkDialog checks its own input and passes
 * only a label and URL back to the editor, which appends the markdown-style link.
 */
package com.welsalor.kasab.ui.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import com.welsalor.kasab.feature.jobs.RichText
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.danger
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.textPrimary

/**
 * Editor teks kaya ringan: tombol Pratinjau/Ubah teks, toolbar sisip cepat (daftar, tautan),
 * dan tombol pilih gambar opsional yang meneruskan Uri ke [onPickImage].
 *
 * Pratinjau dirender dengan [com.welsalor.kasab.feature.jobs.RichText].
 */
@Composable
fun RichTextEditor(
    value: String,
    onValueChange: (String) -> Unit,
    loadMedia: suspend (List<String>) -> Map<String, String>,
    modifier: Modifier = Modifier,
    label: String = "Isi",
    onPickImage: ((Uri) -> Unit)? = null,
    header: String = "Isi artikel",
    minLines: Int = 8,
    maxLength: Int? = null,
) {
    // Preview mode uses rememberSaveable, so it survives configuration changes. The open state of
    // the link dialog uses remember, so the dialog closes after the activity is recreated.
    var preview by rememberSaveable { mutableStateOf(false) }
    var linkDialog by remember { mutableStateOf(false) }

    // The picker returns null when the user cancels, and that result is dropped. A chosen Uri is
    // forwarded only if onPickImage was supplied.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> uri?.let { onPickImage?.invoke(it) } }

    // Truncation keeps the start of the text. For example, with maxLength 10, a 12-character
    // result keeps its first 10 characters. An insertion appended to text that is already at the
    // limit can therefore be cut off entirely.
    fun applyChange(next: String) = onValueChange(if (maxLength != null) next.take(maxLength) else next)

    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                header,
                style = MaterialTheme.typography.labelLarge,
                color = textPrimary,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { preview = !preview }) {
                Text(if (preview) "Ubah teks" else "Pratinjau", color = primaryDark)
            }
        }

        // The placeholder is used only for display and is never written back. With the default
        // label, blank text renders as "Belum ada Isi.".
        if (preview) {
            RichText(
                text = value.ifBlank { "Belum ada $label." },
                modifier = Modifier.fillMaxWidth(),
                loadMedia = loadMedia,
            )
            Spacer(Modifier.height(Spacing.sm))
        } else {
            OutlinedTextField(
                value = value,
                onValueChange = { applyChange(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(label) },
                minLines = minLines,
                supportingText = maxLength?.let { { Text("${value.length}/$it") } },
            )
            Spacer(Modifier.height(Spacing.xs))
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                // trimEnd strips trailing spaces and newlines before appending, so repeated taps
                // don't stack blank lines. For example, "abc\n\n" becomes "abc\n- ". The
                // ordered-list button always inserts "1. " and does not count existing items.
                TextButton(onClick = { applyChange(value.trimEnd() + "\n- ") }) { Text("• Daftar") }
                TextButton(onClick = { applyChange(value.trimEnd() + "\n1. ") }) { Text("1. Terurut") }
                TextButton(onClick = { linkDialog = true }) { Text("Tautan") }
                // The image button is hidden unless a callback exists, so the picker can only be
                // launched when onPickImage is non-null.
                if (onPickImage != null) {
                    TextButton(onClick = {
                        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) { Text("Gambar") }
                }
            }
        }
    }

    if (linkDialog) {
        LinkDialog(
            onClose = { linkDialog = false },
            onAdd = { titleText, url ->
                applyChange(value.trimEnd() + "\n[$titleText]($url)\n")
                linkDialog = false
            },
        )
    }
}

@Composable
private fun LinkDialog(onClose: () -> Unit, onAdd: (String, String) -> Unit) {
    // The typed text and URL survive recreation because they use rememberSaveable. The error
    // message is not saved, and it stays visible until a later press of "Sisipkan" succeeds.
    var text by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("https://") }
    var error by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onClose) {
        Card(
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(Spacing.lg)) {
                Text("Tambah tautan", style = MaterialTheme.typography.titleMedium, color = textPrimary, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(Spacing.sm))
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("Teks") }, singleLine = true)
                Spacer(Modifier.height(Spacing.sm))
                OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Alamat") }, singleLine = true)
                if (error.isNotEmpty()) {
                    Spacer(Modifier.height(Spacing.xs))
                    Text(error, style = MaterialTheme.typography.bodySmall, color = danger)
                }
                Spacer(Modifier.height(Spacing.sm))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClose) { Text("Batal") }
                    Button(onClick = {
                        val label = text.trim().ifEmpty { "tautan" }
                        val target = url.trim()
                        if (!target.startsWith("http://") && !target.startsWith("https://")) {
                            error = "Alamat harus diawali http:// atau https://."
                            return@Button
                        }
                        onAdd(label, target)
                    }) { Text("Sisipkan") }
                }
            }
        }
    }
}
