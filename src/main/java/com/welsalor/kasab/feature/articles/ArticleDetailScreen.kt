/*
 * Shows one article from the view model's state and lets the viewer act on it. The screen collects
 * `vm.state`, asks for a load once on entry, and resolves the cover image separately from the
 * media id the article carries. It then shows a spinner, an error with retry, or the article body
 * with its action card. Each action goes back through the view model (`submitForReview`,
 * `publish`, `requestRevision`), except Edit, which hands the id to `onEdit`. Revision requests go
 * through `RevisionDialog`, which checks the note before anything reaches the view model.
 */
package com.welsalor.kasab.feature.articles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.welsalor.kasab.core.util.Dates
import com.welsalor.kasab.feature.jobs.RichText
import com.welsalor.kasab.feature.jobs.jobMediaLoader
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.StatusBadge
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.image.NetworkImage
import com.welsalor.kasab.ui.components.StatusTone
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.Border
import com.welsalor.kasab.ui.theme.Danger
import com.welsalor.kasab.ui.theme.SurfaceVariant
import com.welsalor.kasab.ui.theme.TextMuted
import com.welsalor.kasab.ui.theme.TextPrimary
import com.welsalor.kasab.ui.theme.Warning
import com.welsalor.kasab.ui.theme.WarningContainer

/**
 * Shows a single article and the editorial actions its permissions allow.
 */
@Composable
fun ArticleDetailScreen(vm: ArticleDetailViewModel, isStaff: Boolean, onEdit: (String) -> Unit, onBack: () -> Unit, onProfile: () -> Unit) {
    // Every new state emission recomposes the whole screen, so `loading`, `busy`, `error` and
    // `article` are always read together from one snapshot.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // Both loaders are remembered per context, so they are not rebuilt on each recomposition.
    val loadImage = remember(context) { jobMediaLoader(context) }
    val loadCover = remember(context) { articleCoverLoader(context) }
    // This uses plain `remember`, so the open flag of the dialog does not survive activity
    // recreation, while the note typed inside it does through `rememberSaveable`.
    var revising by remember { mutableStateOf(false) }

    // The `Unit` key means this runs once each time the screen enters composition, not on
    // recomposition. Retries go through the error banners instead.
    LaunchedEffect(Unit) { vm.load() }

    val article = state.article
    // The producer restarts whenever the cover media id changes. The cover stays null, and no
    // image is drawn, until `loadCover` returns.
    val cover by produceState<String?>(null, article?.summary?.coverMediaId) {
        // An empty id becomes null, so `loadCover` is never called with "" and the cover is set to
        // null.
        val id = article?.summary?.coverMediaId?.takeIf { it.isNotEmpty() }
        value = id?.let { loadCover(it) }
    }

    Column(Modifier.fillMaxSize()) {
        AppHeader(onProfile = onProfile, onBack = onBack, staff = isStaff)
        // A blank category name gives a null subtitle instead of an empty line.
        ScreenTitle("Artikel", subtitle = article?.summary?.categoryName?.takeIf { it.isNotBlank() }, staff = isStaff)
        // `loading` is checked first, so during a reload an article that was already loaded is
        // hidden behind the spinner.
        when {
            state.loading -> LoadingState()
            article == null -> Column(Modifier.padding(Spacing.lg)) {
                // A null article with an empty error reads as "not found". Both banners retry
                // through the same `vm.load()`.
                if (state.error.isNotEmpty()) ErrorBanner(state.error, onRetry = { vm.load() })
                else ErrorBanner("Artikel tidak ditemukan.", onRetry = { vm.load() })
            }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // Here the article is present, so any error, such as one from a failed action,
                // shows above the content instead of replacing it.
                if (state.error.isNotEmpty()) ErrorBanner(state.error, onRetry = { vm.load() })
                cover?.let {
                    NetworkImage(
                        url = it,
                        contentDescription = article.summary.title,
                        modifier = Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(14.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Only staff see the status badge, and only for articles not yet "published".
                if (isStaff && article.summary.status != "published") {
                    StatusBadge(ArticleStatus.label(article.summary.status), StatusTone.articleTone(article.summary.status))
                }
                Text(
                    article.summary.title.ifBlank { "(tanpa judul)" },
                    style = MaterialTheme.typography.headlineSmall,
                    color = TextPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                // Author and date are joined with " / ". An empty `publishedAt` falls back to
                // `updatedAt`, and a formatted date of "-" is dropped. For example, author "Ana"
                // with both dates empty gives just "Ana" if the formatter returns "-". With a date
                // it gives "Ana / <date>".
                val meta = listOfNotNull(
                    article.summary.authorName.takeIf { it.isNotBlank() },
                    article.summary.publishedAt.ifEmpty { article.summary.updatedAt }
                        .let { Dates.format(it).takeIf { d -> d != "-" } },
                ).joinToString(" / ")
                // The meta line is skipped when both parts were dropped and the joined string is
                // empty.
                if (meta.isNotBlank()) Text(meta, style = MaterialTheme.typography.bodySmall, color = TextMuted)

                // The warning box appears only when the revision note has visible text.
                if (article.revisionNote.isNotBlank()) {
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(WarningContainer).padding(Spacing.md),
                    ) {
                        Text("Catatan revisi", style = MaterialTheme.typography.labelLarge, color = Warning, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(Spacing.xs))
                        Text(article.revisionNote, style = MaterialTheme.typography.bodySmall, color = Warning)
                    }
                }

                HorizontalDivider(color = Border)
                // Inline media in the body is resolved with the job media loader, not the cover
                // loader.
                RichText(text = article.content, modifier = Modifier.fillMaxWidth(), loadMedia = loadImage)

                // Attachments are only counted here. The ids themselves are not rendered.
                if (article.mediaIds.isNotEmpty()) {
                    Text(
                        "${article.mediaIds.size} gambar terlampir",
                        style = MaterialTheme.typography.labelSmall,
                        color = TextMuted,
                    )
                }

                // Editorial actions, gated by the article's permissions.
                val hasActions = article.permissions.canEdit || article.permissions.canSubmit ||
                    article.permissions.canPublish || article.permissions.canRequestRevision
                // The card is omitted when none of the four permissions is granted, so no empty
                // "Tindakan" card appears.
                if (hasActions) {
                    Card(
                        Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = SurfaceVariant),
                    ) {
                        Column(
                            Modifier.padding(Spacing.md),
                            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                        ) {
                            Text("Tindakan", style = MaterialTheme.typography.titleSmall, color = TextPrimary, fontWeight = FontWeight.SemiBold)
                            // Edit does not touch the view model. It navigates away with the
                            // article id through `onEdit`.
                            if (article.permissions.canEdit) {
                                OutlinedButton(
                                    onClick = { onEdit(article.summary.id) },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                    enabled = !state.busy,
                                ) { Text("Edit") }
                            }
                            if (article.permissions.canSubmit) {
                                // Every action button is disabled while `busy` is set. With both
                                // submit and publish allowed, both show the spinner, whichever one
                                // was pressed.
                                Button(
                                    onClick = { vm.submitForReview() },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                    enabled = !state.busy,
                                ) { if (state.busy) SpinnerLine() else Text("Ajukan Review") }
                            }
                            if (article.permissions.canPublish) {
                                Button(
                                    onClick = { vm.publish() },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                    enabled = !state.busy,
                                ) { if (state.busy) SpinnerLine() else Text("Publish") }
                            }
                            // This opens the dialog instead of calling the view model. The request
                            // goes out only after the dialog accepts a note.
                            if (article.permissions.canRequestRevision) {
                                OutlinedButton(
                                    onClick = { revising = true },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                    enabled = !state.busy,
                                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Danger),
                                ) { Text("Minta Revisi") }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is placed after the main column, so it overlays the whole screen. Submitting
    // clears `revising` before calling `requestRevision`, so the dialog closes even if the request
    // later fails.
    if (revising) {
        RevisionDialog(onClose = { revising = false }, onSubmit = { note -> revising = false; vm.requestRevision(note) })
    }
}

/**
 * The busy indicator inside an action button, in the button's content colour.
 */
@Composable
private fun SpinnerLine() {
    // The indicator is kept at 18dp so the button stays near its 48dp minimum height, and it takes
    // the button's current content colour.
    CircularProgressIndicator(
        modifier = Modifier.size(18.dp),
        color = LocalContentColor.current,
        strokeWidth = 2.dp,
    )
}

/**
 * This collects a required revision note. It validates locally and calls `onSubmit` only with a
 * note that is not blank.
 */
@Composable
private fun RevisionDialog(onClose: () -> Unit, onSubmit: (String) -> Unit) {
    // The note survives recreation through `rememberSaveable`. The error is plain state and resets
    // to "".
    var note by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Dismissing by tapping outside or pressing back calls `onClose`, so the typed note is not
    // sent.
    Dialog(onDismissRequest = onClose) {
        Card(shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            Column(Modifier.padding(Spacing.xl), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                Text("Minta Revisi", style = MaterialTheme.typography.titleMedium, color = TextPrimary, fontWeight = FontWeight.SemiBold)
                // Any edit clears the error at once, so the red state lasts only until the user
                // types again.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it; error = "" },
                    label = { Text("Catatan revisi") },
                    isError = error.isNotEmpty(),
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The banner has no retry action here. It only repeats the validation message
                // under the field.
                if (error.isNotEmpty()) ErrorBanner(error)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onClose) { Text("Batal") }
                    Spacer(Modifier.width(Spacing.sm))
                    // `isBlank` rejects whitespace-only notes such as "   ". An accepted note is
                    // passed on exactly as typed, without trimming.
                    Button(onClick = {
                        if (note.isBlank()) error = "Catatan revisi wajib diisi."
                        else onSubmit(note)
                    }) { Text("Kirim") }
                }
            }
        }
    }
}
