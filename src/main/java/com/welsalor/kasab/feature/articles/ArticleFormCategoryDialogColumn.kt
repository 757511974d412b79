/*
 * Renders the body of a dialog for naming a new category, reading and writing name and error as
 * MutableState passed in by the caller. Typing writes back to name, cut to 100 characters. The
 * save button trims the name, then either sets error or hands the trimmed name to onCreate. The
 * close button only calls onClose.
 */
package com.welsalor.kasab.feature.articles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.danger
import com.welsalor.kasab.ui.theme.textPrimary

/** Card content of the new-category dialog: a name field with validation and close/create buttons. */
@Composable
internal fun ColumnScope.ArticleFormCategoryDialogColumn(
    name: MutableState<String>,
    error: MutableState<String>,
    onClose: () -> Unit,
    onCreate: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(Spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Kategori baru",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = textPrimary,
        )
        Spacer(Modifier.height(Spacing.sm))
        // Each edit keeps at most the first 100 characters, so longer pasted text is cut rather
        // than rejected.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(100) },
            label = { Text("Nama kategori") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The message shows only while error holds text; this column sets error but never clears
        // it, so clearing is up to the caller.
        if (error.value.isNotEmpty()) {
            Spacer(Modifier.height(Spacing.xs))
            Text(
                text = error.value,
                style = MaterialTheme.typography.bodySmall,
                color = danger,
            )
        }
        Spacer(Modifier.height(Spacing.sm))
        Row(
            horizontalArrangement = Arrangement.End,
            modifier = Modifier.fillMaxWidth(),
        ) {
            TextButton(onClick = onClose) { Text("Tutup") }
            // Length is checked after trimming, so "  a " becomes "a" (length 1) and sets the
            // error, while "ab " passes and onCreate receives "ab".
            Button(onClick = {
                if (name.value.trim().length < 2) {
                    error.value = "Nama minimal 2 karakter."
                } else {
                    // A successful save leaves error unchanged, so any earlier message stays until
                    // the caller resets it.
                    onCreate(name.value.trim())
                }
            }) { Text("Simpan") }
        }
    }
}
