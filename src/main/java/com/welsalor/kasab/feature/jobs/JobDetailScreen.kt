/*
 * Shows one job's detail and then, depending on the caller's role, either the staff management
 * part or the member's own work. The view model's state drives the whole screen. The header
 * refresh and the error retry both call load. Member buttons call takeJob, uploadReportImage,
 * cleanupEvidence and submitReport, while staff actions pass through a confirmation dialog to
 * staffAction. Evidence photos upload one by one as soon as they are picked and are tracked in
 * local state by a counter key; only the server ids of finished uploads go into the report. The
 * busy flag disables the take, add-photo, submit, staff-action and confirm buttons.
 */
package com.welsalor.kasab.feature.jobs

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.core.util.Dates
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.HeaderAction
import com.welsalor.kasab.ui.components.InfoRow
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.SectionCard
import com.welsalor.kasab.ui.components.StatusBadge
import com.welsalor.kasab.ui.components.StatusTone
import com.welsalor.kasab.ui.theme.AppBackground
import com.welsalor.kasab.ui.theme.Danger
import com.welsalor.kasab.ui.theme.PrimaryDark
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.TextMuted
import com.welsalor.kasab.ui.theme.TextPrimary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * One evidence photo picked by the member. [localId] is a local key for the
 * photo; [id] stays null until it is set; [uploading] and [failed] hold the
 * upload state of the photo.
 */
private data class BuktiItem(
    val localId: Long,
    val uri: Uri,
    val id: String? = null,
    val uploading: Boolean = true,
    val failed: Boolean = false,
)

/**
 * A job's detail. Members take the job and send the work report with photos; staff ([staff])
 * open the job's reports, and managers ([canManage]) get the actions the job's status allows.
 */
@Composable
fun JobDetailScreen(
    vm: JobDetailViewModel,
    staff: Boolean,
    canManage: Boolean,
    onBack: () -> Unit,
    onProfile: () -> Unit,
    onReports: () -> Unit,
) {
    /**
     * Every emission of the view model's state recomposes the screen. A null job is treated below
     * as either still loading or failed.
     */
    val state by vm.state.collectAsState()
    val job = state.job
    // The staff action waiting for its confirmation dialog; null while none is open.
    var actionKind by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().background(AppBackground)) {
        AppHeader(
            onProfile = onProfile,
            onBack = onBack,
            staff = staff,
            actions = listOf(HeaderAction(Icons.Filled.Refresh, "Muat ulang", vm::load)),
        )
        // The title falls back from displayTitle to title, then to a placeholder when both are
        // empty. It shows a generic heading, with no status subtitle, while no job is held.
        ScreenTitle(
            job?.let { it.displayTitle.ifEmpty { it.title }.ifEmpty { "(tanpa judul)" } } ?: "Detail Job",
            subtitle = job?.let { StatusLabels.job(it.status) },
            staff = staff,
        )
        // The spinner and the full-page error with retry apply only while no job is held. Once a
        // job is held, errors appear as a banner above it without a retry button, and the job
        // stays visible.
        when {
            job == null && state.loading -> LoadingState()
            job == null -> Column(Modifier.padding(Spacing.lg)) { ErrorBanner(state.error, onRetry = vm::load) }
            else -> Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                if (state.notice.isNotEmpty()) Text(state.notice, color = PrimaryDark)
                if (state.error.isNotEmpty()) ErrorBanner(state.error)
                JobInfo(job)
                // Staff never see the take button or the report form, even if they hold an
                // assignment on this job.
                if (staff) {
                    StaffActions(job, canManage, state.busy, onReports) { actionKind = it }
                } else {
                    MemberPart(vm, job, state.busy)
                }
            }
        }
    }

    /**
     * The dialog sits outside the column, so it shows over whichever branch is active. Confirming
     * clears actionKind before staffAction runs, which closes the dialog and discards its note;
     * the next dialog starts with an empty note.
     */
    actionKind?.let { kind ->
        StaffActionDialog(kind, state.busy, onDismiss = { actionKind = null }) { note ->
            actionKind = null
            vm.staffAction(kind, note)
        }
    }
}

@Composable
private fun JobInfo(job: JobItem) {
    val ctx = LocalContext.current
    // The RichText media loader is remembered per context, so it is not rebuilt on every
    // recomposition.
    val loader = remember(ctx) { jobMediaLoader(ctx) }
    // Released slots replace the quota once any exist. With 3 taken, 0 released and a quota of 10
    // the row shows 3/10; with 5 released it shows 3/5.
    val slots = if (job.releasedCount > 0) job.releasedCount else job.quota
    SectionCard("Detail job") {
        InfoRow("Status", StatusLabels.job(job.status))
        InfoRow("Poin", "${job.pointsValue} poin")
        InfoRow("Kuota", "${job.takenCount}/$slots")
        if (job.categoryName.isNotEmpty()) InfoRow("Kategori", job.categoryName)
        if (job.clientName.isNotEmpty()) InfoRow("Klien", job.clientName)
        if (job.locationText.isNotEmpty()) InfoRow("Lokasi", job.locationText)
        // A zero or negative duration hides the row; 45 shows as ~45 menit.
        if (job.workDurationMinutes > 0) InfoRow("Durasi", "~${job.workDurationMinutes} menit")
        if (job.hardDeadlineAt.isNotEmpty()) InfoRow("Batas akhir", Dates.format(job.hardDeadlineAt))
        if (job.evidenceRequired) InfoRow("Foto bukti", "Wajib")
    }
    SectionCard("Deskripsi") {
        // A description of only whitespace counts as empty and shows the placeholder instead of
        // RichText.
        if (job.description.isBlank()) {
            Text("(tanpa deskripsi)", color = TextMuted)
        } else {
            RichText(job.description, loadMedia = loader)
        }
    }
}

@Composable
private fun MemberPart(vm: JobDetailViewModel, job: JobItem, busy: Boolean) {
    // Without an assignment of their own, the member sees the take button, or else the job's
    // takeReason, or nothing when that reason is empty. The early return keeps the assignment card
    // and report form hidden.
    if (job.myAssignmentId.isEmpty()) {
        if (job.canTake) {
            // takeJob gets an empty completion callback, so the screen does nothing of its own
            // after the take.
            Button(
                onClick = { vm.takeJob { } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !busy,
            ) { Text("Ambil job") }
        } else if (job.takeReason.isNotEmpty()) {
            Text(job.takeReason, color = TextMuted)
        }
        return
    }
    SectionCard("Pekerjaan saya") {
        StatusBadge(StatusLabels.assignment(job.myAssignmentStatus), StatusTone.assignmentTone(job.myAssignmentStatus))
        Spacer(Modifier.height(Spacing.xs))
        if (job.myStartedAt.isNotEmpty()) InfoRow("Mulai", Dates.format(job.myStartedAt))
        if (job.myDueAt.isNotEmpty()) InfoRow("Batas waktu", Dates.format(job.myDueAt))
    }
    // The report can be sent only while the work is in progress or sent back for revision.
    if (job.myAssignmentStatus in StatusLabels.OPEN_ASSIGNMENTS) {
        ReportForm(vm, job.myAssignmentId, busy)
    }
}

@Composable
private fun ReportForm(vm: JobDetailViewModel, assignmentId: String, busy: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Note and link use rememberSaveable and survive activity recreation. The photo list, counter
    // and upload error use remember, so they start empty again after a recreation.
    var note by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("") }
    var bukti by remember { mutableStateOf(listOf<BuktiItem>()) }
    var nextLocalId by remember { mutableLongStateOf(0L) }
    var uploadError by remember { mutableStateOf("") }
    // GetContent returns null when the user leaves the picker without choosing, and then nothing
    // is added.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Post-increment gives each pick a fresh key: the first photo gets 0 and the next 1, even
        // after removals, so keys never repeat while this form stays composed.
        val item = BuktiItem(localId = nextLocalId++, uri = uri)
        bukti = bukti + item
        // A new pick clears the last upload error, and the item starts in the uploading state
        // through BuktiItem's default.
        uploadError = ""
        // The upload runs in the composition's coroutine scope, so it is cancelled when the form
        // leaves the composition.
        scope.launch {
            try {
                val id = vm.uploadReportImage(ctx, uri)
                // A photo removed while it was uploading is deleted again on the server.
                if (bukti.none { it.localId == item.localId }) {
                    vm.cleanupEvidence(listOf(id))
                } else {
                    // The item is matched by localId, not by index, because photos may have been
                    // added or removed while this upload ran.
                    bukti = bukti.map { if (it.localId == item.localId) it.copy(id = id, uploading = false) else it }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not shown as a failed
                // upload.
                throw e
            } catch (e: Exception) {
                uploadError = jobMessage(e)
                // A failed photo stays listed in red until it is removed; having no id, it is left
                // out of the report.
                bukti = bukti.map { if (it.localId == item.localId) it.copy(uploading = false, failed = true) else it }
            }
        }
    }

    SectionCard("Laporan kerja") {
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Catatan laporan") },
            minLines = 3,
        )
        Spacer(Modifier.height(Spacing.sm))
        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Tautan hasil (opsional)") },
            singleLine = true,
        )
        Spacer(Modifier.height(Spacing.sm))
        Text("Foto bukti (maks. 5)", color = TextPrimary, style = MaterialTheme.typography.titleSmall)
        // Numbering follows list position, so removing Foto 1 renumbers the rest.
        bukti.forEachIndexed { index, b ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Foto ${index + 1}: " + when {
                        b.uploading -> "mengunggah..."
                        b.failed -> "gagal diunggah"
                        else -> "terunggah"
                    },
                    modifier = Modifier.weight(1f),
                    color = if (b.failed) Danger else TextMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Removal stays enabled while busy and while the photo is still uploading.
                TextButton(onClick = {
                    bukti = bukti.filter { it.localId != b.localId }
                    // Photos already on the server are deleted; one still uploading is deleted when
                    // its upload returns.
                    b.id?.let { vm.cleanupEvidence(listOf(it)) }
                }) { Text("Hapus") }
            }
        }
        // Only the most recent failure message is kept.
        if (uploadError.isNotEmpty()) Text(uploadError, color = Danger, style = MaterialTheme.typography.bodySmall)
        OutlinedButton(
            onClick = { picker.launch("image/*") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { Text("Tambah foto") }
        Spacer(Modifier.height(Spacing.sm))
        // Submit waits until no photo is still uploading. Only photos with a server id are sent,
        // so failed ones are skipped; note and link are passed as typed.
        Button(
            onClick = { vm.submitReport(assignmentId, note, url, bukti.mapNotNull { it.id }) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !busy && bukti.none { it.uploading },
        ) { Text("Kirim laporan") }
    }
}

/** Job actions the server accepts from each job status. */
private fun staffKinds(status: String): List<String> = when (status) {
    "draft", "needs_revision" -> listOf("submit", "publish", "cancel")
    "pending_approval" -> listOf("approve", "revision", "reject", "cancel")
    "available", "rejected" -> listOf("cancel")
    else -> emptyList()
}

/**
 * Any kind not listed above, cancel included, gets the cancel label.
 */
private fun actionLabel(kind: String): String = when (kind) {
    "submit" -> "Ajukan persetujuan"
    "publish" -> "Terbitkan"
    "approve" -> "Setujui dan buka"
    "revision" -> "Minta revisi"
    "reject" -> "Tolak"
    else -> "Batalkan job"
}

@Composable
private fun StaffActions(
    job: JobItem,
    canManage: Boolean,
    busy: Boolean,
    onReports: () -> Unit,
    onAction: (String) -> Unit,
) {
    SectionCard("Kelola job") {
        // Every staff member sees the reports button, and it stays enabled while busy; the action
        // buttons also need canManage.
        OutlinedButton(onClick = onReports, modifier = Modifier.fillMaxWidth()) { Text("Lihat laporan anggota") }
        if (canManage) {
            // One button is shown per kind from staffKinds. pending_approval gives four buttons,
            // available gives only cancel, and an unlisted status gives none.
            for (kind in staffKinds(job.status)) {
                OutlinedButton(
                    onClick = { onAction(kind) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text(actionLabel(kind)) }
            }
        }
    }
}

@Composable
private fun StaffActionDialog(kind: String, busy: Boolean, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var note by remember { mutableStateOf("") }
    // Revision and reject send their note to the job's creator; a cancel reason is optional.
    val needsNote = kind == "revision" || kind == "reject"
    // Cancel shows an optional field. Submit, publish and approve show no field and confirm with
    // an empty note.
    val withNote = needsNote || kind == "cancel"
    // Confirm is disabled while busy, and for revision or reject until the note has non-blank
    // text. The note is trimmed, so " ok " is sent as "ok".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${actionLabel(kind)}?") },
        text = {
            if (withNote) {
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (needsNote) "Catatan (wajib)" else "Alasan (opsional)") },
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(note.trim()) },
                enabled = !busy && (!needsNote || note.isNotBlank()),
            ) { Text("Kirim") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    )
}
