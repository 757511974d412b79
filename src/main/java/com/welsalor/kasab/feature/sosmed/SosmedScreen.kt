/*
 * Renders a Compose screen for editing social media profile links, driven entirely by the state
 * flow of SosmedViewModel. SosmedScreen collects that state and, for each entry in
 * SosmedViewModel.FIELDS, picks one of three cards: an inline editor for the key being edited, a
 * compact row for a saved link, or an empty or typed field for a new one. Every user action goes
 * back to the view model through setUrl, edit, cancel and save, and the view model answers with
 * dirty, count, placeholder and error values. While changes are unsaved, both system back and
 * header back open a discard dialog. The private helpers hold no state and take only values and
 * callbacks.
 */
package com.welsalor.kasab.feature.sosmed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.core.util.AppLinks
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.openInNew
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.SectionLabel
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.theme.Sizes
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.screenBackground
import com.welsalor.kasab.ui.theme.surfaceVariant
import com.welsalor.kasab.ui.theme.primaryContainer
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.border
import com.welsalor.kasab.ui.theme.success
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary

@Composable
fun SosmedScreen(vm: SosmedViewModel, onBack: () -> Unit) {
    // Each emission of vm.state recomposes the screen, and every value derived below is recomputed
    // from this one snapshot.
    val state by vm.state.collectAsState()
    val ctx = LocalContext.current

    // Plain remember keeps the dialog flag across recompositions, but it is not saved across
    // configuration changes the way rememberSaveable would be.
    var showDiscard by remember { mutableStateOf(false) }
    // A save in progress masks the dirty flag: if isDirty is true and saving is true, dirty is
    // false, so back is not intercepted and the save button stays disabled until the save
    // finishes.
    val dirty = vm.isDirty(state) && !state.saving
    // The handler exists only while dirty; otherwise system back falls through to whatever handler
    // sits below this screen.
    if (dirty) {
        BackHandler { showDiscard = true }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(screenBackground),
    ) {
        // Header back follows the same rule as BackHandler, so both back paths lead to the same
        // discard dialog.
        AppHeader(
            onProfile = {},
            onBack = { if (dirty) showDiscard = true else onBack() },
            showProfile = false,
        )
        ScreenTitle(
            title = "Sosmed",
            subtitle = "Tautan akun media sosial Anda",
        )

        // While loading, only the header, title and spinner are shown; return@Column leaves just
        // this Column lambda, so the dialog block below still runs.
        if (state.loading) {
            LoadingState()
            return@Column
        }

        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // filled, total and missing all come from the view model's reading of the current
            // state, not from counting cards here.
            ProgressBlock(
                filled = vm.fillCount(state),
                total = vm.fillTotal(state),
                missing = vm.missing(state),
            )

            // The error is a String where empty means no error, so the banner appears only for a
            // non-empty message.
            if (state.error.isNotEmpty()) ErrorBanner(state.error)

            // The order of the when branches matters: editingKey is checked first, so a saved link
            // under edit shows the text field with its working value instead of the saved row. A
            // key with no saved value falls through to the new-account field.
            SosmedViewModel.FIELDS.forEach { field ->
                val key = field.key
                // current is the working copy in urls and saved is the last stored value in
                // savedUrls; orEmpty treats a missing map entry as an empty string.
                val current = state.urls[key].orEmpty()
                val saved = state.savedUrls[key].orEmpty()
                when {
                    // Editing a saved account - inline URL field with confirm/cancel.
                    state.editingKey == key -> FieldCard(
                        key = key,
                        label = field.label,
                        value = current,
                        placeholder = vm.fieldPlaceholder(key).orEmpty(),
                        supporting = vm.fieldErrorFor(key),
                        trailing = {
                            ConfirmCancelTrailing(
                                onConfirm = { vm.save() },
                                onCancel = { vm.cancel(key) },
                            )
                        },
                        onValueChange = { vm.setUrl(key, it) },
                    )

                    // Saved account - show as a compact account row with handle.
                    saved.isNotBlank() -> SavedCard(
                        key = key,
                        label = field.label,
                        savedUrl = saved,
                        displayHandle = vm.displayHandle(key, saved),
                        onEdit = { vm.edit(key) },
                        onOpen = { AppLinks.openPlatform(ctx, key, state.savedUrls[key].orEmpty()) },
                    )

                    // New account - inline URL field; confirm/cancel once something is typed, otherwise open the app.
                    else -> FieldCard(
                        key = key,
                        label = field.label,
                        value = state.urls[key].orEmpty(),
                        placeholder = vm.fieldPlaceholder(key).orEmpty(),
                        supporting = vm.fieldErrorFor(key),
                        onValueChange = { vm.setUrl(key, it) },
                        trailing = {
                            if (current.isNotBlank()) {
                                // Cancelling a new entry sets its URL back to empty, which makes
                                // current blank and swaps this pair back to the open-app button on
                                // the next recomposition.
                                ConfirmCancelTrailing(
                                    onConfirm = vm::save,
                                    onCancel = { vm.setUrl(key, "") },
                                )
                            } else {
                                // Shown only while nothing is typed and nothing is saved for this
                                // key.
                                AppOpenTrailing(key = key, label = field.label)
                            }
                        },
                    )
                }
            }

            Spacer(Modifier.height(Spacing.sm))
            // The button uses the same masked dirty flag as the back handling, so the button and
            // the dialog agree on whether there is anything to save.
            SaveButton(dirty = dirty, saving = state.saving, onClick = { vm.save() })
            SectionLabel(
                "Baris yang sudah tersimpan menampilkan nama pengguna. " +
                    "Ketuk ikon berpanah untuk membuka profil, ikon pensil untuk mengubah.",
            )
        }
    }

    // The dialog sits outside the Column, so it can appear even while loading. Confirming closes
    // it and then calls onBack without saving, while dismissing or tapping outside only closes it.
    if (showDiscard) {
        AlertDialog(
            onDismissRequest = { showDiscard = false },
            confirmButton = {
                TextButton(onClick = { showDiscard = false; onBack() }) {
                    Text("Buang")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDiscard = false }) {
                    Text("Batal")
                }
            },
            title = { Text("Buang perubahan?") },
            text = { Text("Perubahan yang belum disimpan akan hilang.") },
        )
    }
}

@Composable
private fun ProgressBlock(filled: Int, total: Int, missing: List<String>) {
    // Summarises how many fields are filled, shows a bar of the ratio and lists the labels still
    // missing as chips.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, border),
    ) {
        Column(
            Modifier.padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For example, filled 3 and total 5 read "3/5 terisi".
                Text(
                    text = "$filled/$total terisi",
                    color = textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                // The check icon appears only when fillComplete holds, so a total of zero never
                // shows it.
                if (fillComplete(filled, total)) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        tint = success,
                    )
                }
            }
            // The guard skips the bar when total is 0, because the float division would give NaN.
            // With filled 3 and total 5 the bar shows 0.6.
            if (total > 0) {
                LinearProgressIndicator(
                    progress = { filled.toFloat() / total.toFloat() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp),
                    color = primaryDark,
                    trackColor = surfaceVariant,
                )
            }
            // An empty missing list replaces the chips with the all-complete message; this depends
            // only on the list, not on the counts.
            if (missing.isNotEmpty()) {
                MissingChips(missing)
            } else {
                Text(
                    "Semua akun sosmed sudah lengkap.",
                    color = textMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * Requires at least one field, so 0/0 is not complete while 5/5 is. A filled value above total
 * also counts as complete.
 */
private fun fillComplete(filled: Int, total: Int): Boolean = total > 0 && filled >= total

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MissingChips(missing: List<String>) {
    // FlowRow wraps chips onto new lines when they exceed the width, and it needs the
    // ExperimentalLayoutApi opt-in above.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        missing.forEach { label ->
            Box(
                Modifier
                    .background(surfaceVariant, MaterialTheme.shapes.small)
                    .padding(horizontal = Spacing.md, vertical = Spacing.xs),
            ) {
                Text(
                    text = label,
                    color = textPrimary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * A 40 dp circular badge whose text comes from SosmedViewModel.monogram for the platform key. It
 * is shared by the editable and saved cards, so both kinds of row line up.
 */
@Composable
private fun Monogram(key: String) {
    Box(
        Modifier
            .size(40.dp)
            .background(primaryContainer, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = SosmedViewModel.monogram(key),
            color = textPrimary,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Trailing action: open the platform's app.
// Shown while the field has neither a saved nor a typed URL.
@Composable
private fun AppOpenTrailing(key: String, label: String) {
    val ctx = LocalContext.current
    // Only the platform key is passed, so this opens the platform's app rather than a profile,
    // because no URL exists yet.
    IconButton(onClick = { AppLinks.openPlatformApp(ctx, key) }) {
        Icon(openInNew, "Buka aplikasi $label", tint = textMuted)
    }
}

// Trailing actions for inline edit mode: confirm + cancel.
@Composable
private fun ConfirmCancelTrailing(onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Cancel is placed before confirm, so the check mark sits at the far end of the row.
    Row(verticalAlignment = Alignment.Top) {
        IconButton(onClick = onCancel) {
            Icon(Icons.Filled.Close, contentDescription = "Batal", tint = MaterialTheme.colorScheme.error)
        }
        IconButton(onClick = onConfirm) {
            Icon(Icons.Filled.Check, contentDescription = "Simpan", tint = success)
        }
    }
}

/**
 * An editable card with a monogram, label and caller-supplied trailing actions above a single-line
 * URL field. Text changes go straight to onValueChange, and the caller decides what the trailing
 * slot holds.
 */
@Composable
private fun FieldCard(
    key: String,
    label: String,
    value: String,
    placeholder: String,
    supporting: String?,
    trailing: @Composable () -> Unit,
    onValueChange: (String) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, border),
    ) {
        Column(
            Modifier.padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Monogram(key)
                Spacer(Modifier.width(Spacing.md))
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                trailing()
            }

            // isError follows whether a message exists, and supportingText gets a lambda only when
            // there is one, so no empty supporting slot is reserved. The Uri keyboard type suits
            // link entry.
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(placeholder) },
                singleLine = true,
                isError = supporting != null,
                supportingText = supporting?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                ),
            )
        }
    }
}

/**
 * A read-only row for a stored link that shows the label and the handle from the view model, with
 * open and edit buttons.
 */
@Composable
private fun SavedCard(
    key: String,
    label: String,
    savedUrl: String,
    displayHandle: String,
    onEdit: () -> Unit,
    onOpen: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, border),
    ) {
        // The minimum height is the touch target plus 16 dp, so the row stays tall enough for its
        // icon buttons when the handle text is short.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Sizes.touchTarget + 16.dp)
                .padding(horizontal = Spacing.lg, vertical = Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Monogram(key)
            Spacer(Modifier.width(Spacing.md))
            Column(Modifier.weight(1f)) {
                Text(
                    text = label,
                    color = textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // A long handle is cut to one line with an ellipsis, so the open and edit buttons
                // are never pushed off the row.
                Text(
                    text = displayHandle,
                    color = textMuted,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The caller's onOpen reads savedUrls when clicked, so it opens the stored link rather
            // than any unsaved edit.
            IconButton(onClick = onOpen) {
                Icon(openInNew, "Buka $label", tint = textMuted)
            }
            IconButton(onClick = onEdit) {
                Icon(Icons.Filled.Edit, "Edit $label", tint = textMuted)
            }
        }
    }
}

@Composable
private fun SaveButton(dirty: Boolean, saving: Boolean, onClick: () -> Unit) {
    // Enabled only while dirty and not saving; saving shows a spinner.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Sizes.touchTarget),
        enabled = dirty && !saving,
        colors = ButtonDefaults.buttonColors(containerColor = primaryDark),
    ) {
        // There are three visual states: while saving, a spinner with "Menyimpan..."; when nothing
        // is dirty, a check with "Tersimpan"; when dirty, only "Simpan perubahan".
        if (saving) {
            // LocalContentColor makes the spinner match the button's content colour, which is the
            // disabled colour here, because saving disables the button.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(Spacing.sm))
        } else if (!dirty) {
            Icon(Icons.Filled.Check, contentDescription = null)
            Spacer(Modifier.width(Spacing.sm))
        }
        Text(
            if (saving) "Menyimpan..." else if (dirty) "Simpan perubahan" else "Tersimpan",
            fontWeight = FontWeight.SemiBold,
        )
    }
}
