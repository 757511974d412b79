/*
 * Renders a reviewer's view of a member's report and the dialog that collects a review decision.
 * ReportDetailPane shows a spinner while loading. Otherwise it shows the latest submission or a
 * status message, then attachments not already embedded in the note, an error line, and approve,
 * revision and reject buttons that pass a decision string to onDecide. ReviewDecisionDialog
 * branches on the same decision strings, collects a note and, for revisions, a deadline in hours,
 * and returns them through onConfirm. The pane and the dialog never call each other, so the caller
 * links a decision to the dialog.
 */
package com.welsalor.kasab.feature.review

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.core.util.Dates
import com.welsalor.kasab.feature.jobs.MediaUrl
import com.welsalor.kasab.feature.jobs.RichText
import com.welsalor.kasab.feature.jobs.SubmissionItem
import com.welsalor.kasab.feature.jobs.jobMediaIds
import com.welsalor.kasab.feature.jobs.jobMediaLoader
import com.welsalor.kasab.ui.image.NetworkImage
import com.welsalor.kasab.ui.theme.primary
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.surfaceVariant
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary

@Composable
fun ReportDetailPane(
    loading: Boolean,
    submissions: List<SubmissionItem>,
    media: List<MediaUrl>,
    error: String,
    busy: Boolean,
    showActions: Boolean,
    assignmentStatus: String = "",
    onDecide: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // Keyed on the context, so the loader is built once per context rather than on every
    // recomposition; RichText uses it to load media referenced inside the note.
    val loader = remember(ctx) {
        jobMediaLoader(ctx)
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = primary)
            }
        } else {
            // Only the last element of the list is shown; an empty list yields null and falls
            // through to the status-message branch.
            val sub = submissions.lastOrNull()
            // Media ids referenced in the note body.
            val noteMediaIds = remember(sub?.resultNote) {
                // Recomputed only when the note text changes; a missing submission is treated as
                // an empty note. The resulting set is used below to avoid showing an attachment
                // twice.
                jobMediaIds(sub?.resultNote ?: "").toSet()
            }
            if (sub != null) {
                Card(colors = CardDefaults.cardColors(containerColor = surfaceVariant)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
                        Text("Laporan versi ${sub.versionNo}", color = textPrimary, style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(6.dp))
                        // A blank note, including one that is only whitespace, shows a placeholder
                        // instead of going through RichText.
                        if (sub.resultNote.isBlank()) {
                            Text("(tanpa keterangan)", color = textPrimary, style = MaterialTheme.typography.bodyMedium)
                        } else RichText(sub.resultNote, loadMedia = loader)
                        if (sub.resultUrl.isNotEmpty()) {
                            Spacer(Modifier.height(6.dp))
                            Text(sub.resultUrl, color = primaryDark, style = MaterialTheme.typography.bodySmall)
                        }
                        if (sub.submittedAt.isNotEmpty()) {
                            Text("Dikirim: ${Dates.format(sub.submittedAt)}", color = textMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            } else {
                // Messages are chosen from raw status strings; the default empty status and any
                // unrecognised value fall to the generic "no report yet" text.
                when (assignmentStatus) {
                    "delegated_pending", "claim_pending" ->
                        Text("Anggota belum memulai job ini.", color = textMuted)
                    "revision" ->
                        Text("Laporan sedang direvisi oleh anggota.", color = textMuted)
                    "submitted" ->
                        Text("Laporan sudah dikirim, tetapi detail belum tersedia. Muat ulang daftar.", color = textMuted)
                    "working" -> {
                        Text("Anggota masih mengerjakan job ini. Laporan belum dikirim.", color = textMuted)
                        Text(
                            "Tombol review muncul setelah anggota mengirim laporan.",
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    else -> Text("Belum ada laporan untuk penugasan ini.", color = textMuted)
                }
            }
            // Orphan attachments not embedded in the body.
            for (m in media.filter { it.mediaId !in noteMediaIds }) {
                // The thumbnail is preferred and the full URL is the fallback; an item whose two
                // URLs are both empty renders nothing.
                val u = m.thumbUrl.ifEmpty { m.fullUrl }
                if (u.isNotEmpty()) NetworkImage(
                    u,
                    "Bukti laporan",
                    Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    ContentScale.Crop,
                )
            }
            // The error is shown inline under the report in muted text, and only when non-empty.
            if (error.isNotEmpty()) Text(error, color = textMuted)

            // Every decision button is disabled while busy is true, so a second decision cannot be
            // sent until the caller clears it.
            if (showActions) {
                // Approve and revision each take weight 1f and so split the row equally; reject
                // sits alone at full width below them.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Button(
                        onClick = { onDecide("approve") },
                        Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        enabled = !busy,
                    ) { approveLabel() }
                    OutlinedButton(
                        onClick = { onDecide("revision") },
                        Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        enabled = !busy,
                    ) { reviseLabel() }
                }
                OutlinedButton(
                    onClick = { onDecide("reject") },
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !busy,
                ) { rejectLabel() }
            }
        }
    }
}

@Composable
fun ReviewDecisionDialog(
    kind: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (note: String, hours: Int) -> Unit,
) {
    // Both fields live in the dialog's own remembered state, not keyed on kind. They start fresh
    // each time the dialog enters composition, but they keep their text if kind changes while it
    // stays shown.
    var note by remember { mutableStateOf("") }
    // The default deadline of 24 hours is also the fallback used at confirm time when the field
    // cannot be parsed.
    var hoursText by remember { mutableStateOf("24") }
    // Any kind other than "approve", including an unrecognised one, requires a note. Confirm stays
    // disabled until the note has a non-blank character, and the note is trimmed before it is
    // passed on.
    val needsNote = kind != "approve"

    // In the title, any kind that is neither "approve" nor "revision" is presented as a rejection.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                when (kind) {
                    "approve"  -> "Terima laporan?"
                    "revision" -> "Minta revisi"
                    else       -> "Tolak laporan"
                },
            )
        },
        text = {
            Column {
                // The on-time points hint appears only for approvals.
                if (kind == "approve") {
                    Text("Poin akan diberikan bila laporan tepat waktu.", color = textMuted, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                }
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    Modifier.fillMaxWidth(),
                    label = { noteLabel(needsNote) },
                )
                // Only revisions show the hours field. For other kinds onConfirm still receives a
                // number, the untouched default of 24.
                if (kind == "revision") {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = hoursText,
                        onValueChange = { hoursText = it.filter { ch -> ch.isDigit() }.take(3) },
                        Modifier.fillMaxWidth(),
                        label = { hoursLabel() },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val h = hoursText.toIntOrNull() ?: 24
                    onConfirm(note.trim(), h)
                },
                enabled = !busy && (!needsNote || note.isNotBlank()),
            ) { confirmLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { cancelLabel() } },
    )
}

@Composable
private fun approveLabel() = Text("Terima")

@Composable
private fun reviseLabel() = Text("Minta revisi")

@Composable
private fun rejectLabel() = Text("Tolak")

/**
 * The label's required or optional wording follows the same needsNote flag that gates the confirm
 * button.
 */
@Composable
private fun noteLabel(needsNote: Boolean) = Text(if (needsNote) "Catatan (wajib)" else "Catatan (opsional)")

@Composable
private fun hoursLabel() = Text("Batas waktu revisi (jam)")

/**
 * Confirm and cancel labels are separate helpers; cancel stays enabled while busy, unlike confirm.
 */
@Composable
private fun confirmLabel() = Text("Kirim")

@Composable
private fun cancelLabel() = Text("Batal")
