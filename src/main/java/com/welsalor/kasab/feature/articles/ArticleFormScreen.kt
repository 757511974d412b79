/*
 * Renders a create-or-edit form for an article as a Compose screen, backed by
 * ArticleFormViewModel. The screen collects the view model's state flow and draws one of three
 * branches: a loading indicator, a load-failure banner with retry, or the scrollable form. Every
 * edit, upload, category change and save is sent back to the view model, and the redrawn state
 * decides which buttons are enabled and what their labels say. Two local flags open private
 * dialogs: one creates a new category, and the other confirms submission before the save runs.
 */
package com.welsalor.kasab.feature.articles

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.welsalor.kasab.feature.jobs.jobMediaLoader
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.RichTextEditor
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.SectionCard
import com.welsalor.kasab.ui.image.NetworkImage
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.danger
import com.welsalor.kasab.ui.theme.dangerContainer
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.textMuted

/**
 * Saving calls onSaved through the view model, and each save path passes the same callback.
 * canManageCategories decides whether the category picker and the create-category button appear at
 * all. isStaff only changes the styling of the header and title.
 */
@Composable
fun ArticleFormScreen(
    vm: ArticleFormViewModel,
    canManageCategories: Boolean,
    isStaff: Boolean,
    onSaved: (String) -> Unit,
    onBack: () -> Unit,
    onProfile: () -> Unit,
) {
    // Each new state the view model emits recomposes the whole screen. Every conditional below
    // reads from this one snapshot.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // Both loaders are rebuilt only when the Context changes, so recompositions reuse the same
    // instances.
    val mediaLoader = remember(context) { jobMediaLoader(context) }
    val coverLoader = remember(context) { articleCoverLoader(context) }
    // These three flags are plain remember state and not rememberSaveable. An open menu or dialog
    // therefore closes when the activity is recreated.
    var categoryMenu by remember { mutableStateOf(false) }
    var categoryDialog by remember { mutableStateOf(false) }
    var showSubmitConfirm by remember { mutableStateOf(false) }

    // The Unit key runs load once when the screen enters composition. After that, only the error
    // banner's retry calls it again.
    LaunchedEffect(Unit) { vm.load() }

    // The producer restarts whenever coverMediaId changes, so a new upload or a removal refreshes
    // the preview. An empty id sets cover to null, which hides the image in the cover section. The
    // initial null keeps the image hidden until the loader returns.
    val cover by produceState<String?>(null, state.coverMediaId) {
        value = if (state.coverMediaId.isEmpty()) null else coverLoader(state.coverMediaId)
    }

    // The picker returns null when the user backs out, so cancelling starts no upload. A chosen
    // image is uploaded with cover = true to set the article cover, unlike the inline images from
    // the editor.
    val coverPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> uri?.let { vm.uploadImage(context, it, cover = true) } }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppHeader(onProfile = onProfile, onBack = onBack, staff = isStaff)
        ScreenTitle(
            title = if (state.editing) "Ubah Artikel" else "Tulis Artikel",
            subtitle = "Simpan sebagai draf atau ajukan untuk review",
            staff = isStaff,
        )

        if (state.loading) {
            LoadingState()
        } else if (state.requestedId.isNotEmpty() && state.articleId.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                // If the view model left no message, a generic text is shown, so the banner is
                // never blank.
                ErrorBanner(state.error.ifEmpty { "Artikel gagal dimuat." }, onRetry = vm::load)
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                // Here the banner has no retry, because the form is already usable and the error
                // comes from a later action.
                if (state.error.isNotEmpty()) ErrorBanner(state.error)
                // isNotBlank hides a note that holds only whitespace.
                if (state.revisionNote.isNotBlank()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(dangerContainer)
                            .padding(Spacing.md),
                    ) {
                        Text("Revisi diminta", color = danger, style = MaterialTheme.typography.labelLarge)
                        Text(state.revisionNote, color = danger, style = MaterialTheme.typography.bodySmall)
                    }
                }

                SectionCard("Konten") {
                    OutlinedTextField(
                        value = state.title,
                        onValueChange = vm::setTitle,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Judul") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(Spacing.sm))
                    OutlinedTextField(
                        value = state.excerpt,
                        onValueChange = vm::setExcerpt,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Ringkasan (opsional)") },
                        supportingText = {
                            Text(
                                "${state.excerpt.length}",
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.End,
                                color = textMuted,
                            )
                        },
                        minLines = 2,
                    )
                    Spacer(Modifier.height(Spacing.sm))
                    // Images picked inside the editor are uploaded with cover = false, which keeps
                    // them apart from the cover. mediaLoader is passed in so the editor can
                    // resolve the media it embeds.
                    RichTextEditor(
                        value = state.content,
                        onValueChange = vm::setContent,
                        loadMedia = mediaLoader,
                        onPickImage = { vm.uploadImage(context, it, cover = false) },
                    )
                    // The progress bar reads the same uploading flag that disables the cover and
                    // save buttons, so the bar and the locked buttons always appear together.
                    if (state.uploading) {
                        Spacer(Modifier.height(Spacing.xs))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text("Mengunggah gambar", color = textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }

                SectionCard("Kategori") {
                    // The dropdown needs both the permission and at least one category. With the
                    // permission but an empty list, the read-only text below is shown, yet the
                    // create button still appears.
                    if (canManageCategories && state.categories.isNotEmpty()) {
                        Box {
                            OutlinedButton(
                                onClick = { categoryMenu = true },
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            ) { Text(state.categories.find { it.id == state.categoryId }?.name ?: "Pilih kategori") }
                            DropdownMenu(expanded = categoryMenu, onDismissRequest = { categoryMenu = false }) {
                                state.categories.forEach { cat ->
                                    DropdownMenuItem(text = { Text(cat.name) }, onClick = {
                                        vm.setCategory(cat.id); categoryMenu = false
                                    })
                                }
                            }
                        }
                    } else {
                        // Without the picker, the matching category name is shown if there is one.
                        // Otherwise the text says the category follows the shop's category.
                        Text(
                            state.categories.firstOrNull { it.id == state.categoryId }?.name
                                ?: "Mengikuti kategori lapak",
                            color = textMuted,
                        )
                    }
                    if (canManageCategories) {
                        Spacer(Modifier.height(Spacing.xs))
                        // This only opens the dialog. The category is created through the view
                        // model from CategoryDialog's onCreate.
                        TextButton(onClick = { categoryDialog = true }) { Text("+ Kategori baru") }
                    }
                }

                SectionCard("Sampul") {
                    cover?.let {
                        NetworkImage(
                            url = it,
                            contentDescription = "Sampul artikel",
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(180.dp)
                                .clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.height(Spacing.sm))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
                        OutlinedButton(
                            onClick = { coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                            enabled = !state.uploading,
                        ) {
                            Text(
                                when {
                                    state.uploading -> "Mengunggah"
                                    state.coverMediaId.isEmpty() -> "+ Sampul"
                                    else -> "Ganti"
                                },
                            )
                        }
                        if (state.coverMediaId.isNotEmpty()) {
                            TextButton(
                                onClick = { vm.setCover("") },
                                enabled = !state.busy,
                            ) { Text("Hapus sampul") }
                        }
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
                    OutlinedButton(
                        onClick = { vm.save(false, onSaved) },
                        modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                        enabled = !state.busy && !state.uploading,
                    ) {
                        Text(
                            when {
                                state.busy -> "Menyimpan"
                                state.editing -> "Simpan perubahan"
                                else -> "Simpan draf"
                            },
                            color = primaryDark,
                        )
                    }
                    // A new article can always be submitted. When editing, the submit button
                    // appears only if the loaded permissions allow it.
                    if (!state.editing || state.permissions.canSubmit) {
                        Button(
                            onClick = { showSubmitConfirm = true },
                            modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                            enabled = !state.busy && !state.uploading,
                        ) { Text("Ajukan") }
                    }
                }
            }
        }
    }

    if (categoryDialog) {
        CategoryDialog(
            onClose = { categoryDialog = false },
            onCreate = { name -> vm.addCategory(name) { categoryDialog = false } },
        )
    }
    if (showSubmitConfirm) {
        AlertDialog(
            title = "Ajukan artikel?",
            body = "Setelah diajukan, artikel menunggu review admin sebelum terbit.",
            confirm = "Ajukan",
            onClose = { showSubmitConfirm = false },
            onConfirm = {
                showSubmitConfirm = false
                vm.save(true, onSaved)
            },
        )
    }
}

@Composable
private fun CategoryDialog(onClose: () -> Unit, onCreate: (String) -> Unit) {
    // The name survives recreation because it uses rememberSaveable. The error text uses plain
    // remember, so it resets on recreation.
    var name by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onClose) {
        Card(shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            Column(modifier = Modifier.padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                Text("Kategori baru", style = MaterialTheme.typography.headlineSmall)
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it; error = "" },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nama kategori") },
                    singleLine = true,
                    isError = error.isNotEmpty(),
                )
                if (error.isNotEmpty()) Text(error, color = danger, style = MaterialTheme.typography.bodySmall)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm, Alignment.End),
                ) {
                    TextButton(onClick = onClose) { Text("Tutup") }
                    Button(onClick = {
                        if (name.isBlank()) error = "Nama wajib diisi." else onCreate(name)
                    }) { Text("Simpan") }
                }
            }
        }
    }
}

@Composable
private fun AlertDialog(
    title: String,
    body: String,
    confirm: String,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside the dialog or pressing back calls onClose, the same as the cancel button, so
    // dismissing never confirms.
    Dialog(onDismissRequest = onClose) {
        Card(shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            Column(modifier = Modifier.padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                Text(title, style = MaterialTheme.typography.headlineSmall)
                Text(body, color = textMuted)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm, Alignment.End),
                ) {
                    TextButton(onClick = onClose) { Text("Batal") }
                    Button(onClick = onConfirm) { Text(confirm) }
                }
            }
        }
    }
}
