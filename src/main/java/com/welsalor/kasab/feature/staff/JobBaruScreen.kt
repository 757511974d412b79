/*
 * Collects a new job's fields in local Compose state, reads the lookups, estimated recipient
 * count, error, notice, loading and saving flags from vm.state, and hands everything to vm.create
 * when the user submits. The four target pickers feed id sets that are merged into one list of
 * kind/id pairs. Each change to that list calls vm.previewTargets again, so the estimate follows
 * the selection. One dialog string chooses which picker or creation dialog is drawn below the
 * form, and setting it back to "" closes it. The private helpers at the end supply digit-only
 * number fields, whole-row checkbox and radio rows, counted target buttons and the new-category
 * dialog.
 */
package com.welsalor.kasab.feature.staff

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.SectionCard
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary

/**
 * New job form. The lookups, the target count and the errors come from vm.state; the typed values
 * stay on the screen until they are handed to vm.create.
 */
@Composable
fun JobBaruScreen(
    vm: JobBaruViewModel,
    onBack: () -> Unit,
    onProfile: () -> Unit,
    onJobSaved: () -> Unit,
) {
    // collectAsState recomposes the screen on every new state the view model emits, so the
    // loading, saving, error and count values below always show the latest state.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // The typed values are kept as strings under rememberSaveable, so partial input survives
    // recreation. They become Int only at submit.
    var title by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var categoryId by rememberSaveable { mutableStateOf("") }
    var clientId by rememberSaveable { mutableStateOf("") }
    var clientName by rememberSaveable { mutableStateOf("") }
    var clientQuery by rememberSaveable { mutableStateOf("") }
    // Search results use plain remember, so after recreation this list starts empty until the
    // query changes again.
    var clientResults by remember { mutableStateOf(emptyList<ClientItem>()) }
    var quota by rememberSaveable { mutableStateOf("") }
    var points by rememberSaveable { mutableStateOf("") }
    var duration by rememberSaveable { mutableStateOf("") }
    var durationMin by rememberSaveable { mutableStateOf("") }
    var durationMax by rememberSaveable { mutableStateOf("") }
    var grace by rememberSaveable { mutableStateOf("") }
    var clientVisible by rememberSaveable { mutableStateOf(false) }
    // Photo evidence starts required. Every other flag starts off.
    var evidenceRequired by rememberSaveable { mutableStateOf(true) }
    var randomSchedule by rememberSaveable { mutableStateOf(false) }
    // startAt and endAt stay in state when the random schedule is switched off, and they are still
    // passed to vm.create.
    var startAt by rememberSaveable { mutableStateOf("") }
    var endAt by rememberSaveable { mutableStateOf("") }
    // Sets keep each picked id once. These use plain remember and are not restored after
    // recreation.
    var regionIds by remember { mutableStateOf(emptySet<String>()) }
    var occupationIds by remember { mutableStateOf(emptySet<String>()) }
    var platformIds by remember { mutableStateOf(emptySet<String>()) }
    var memberIds by remember { mutableStateOf(emptySet<String>()) }
    // "" shows no dialog; otherwise it names the open one.
    var dialog by remember { mutableStateOf("") }
    var categoryMenu by remember { mutableStateOf(false) }
    // Draft for the new-client dialog. The "+ Klien baru" button replaces it with an empty
    // ClientForm each time it opens the dialog.
    var clientForm by remember { mutableStateOf(ClientForm()) }
    // True from the moment onSave fires until addClient calls onDone or onError. The dialog
    // receives it as its saving flag.
    var clientSaving by remember { mutableStateOf(false) }
    // Any edit to the client form clears this, so an old error is not shown next to changed input.
    var clientError by remember { mutableStateOf("") }

    // targetType is named by kind; the server groups the targets by it.
    val targets = regionIds.map { "region" to it } + occupationIds.map { "occupation" to it } +
        platformIds.map { "platform" to it } + memberIds.map { "member" to it }
    // The effect is keyed on the list's value. A recomposition with the same selection does not
    // relaunch it, while any change cancels the running call and starts a new one. For example,
    // region "11" plus occupation "5" sends [("region","11"), ("occupation","5")].
    LaunchedEffect(targets) { vm.previewTargets(targets) }

    // The uploaded image is embedded in the description as a jobmedia ref.
    val attachmentPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> uri?.let { vm.uploadAttachment(context, it) { id -> description = description.trimEnd() + "\n\n![Lampiran](jobmedia:$id)\n" } } }

    // The header and title stay fixed. Only the inner column scrolls.
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        AppHeader(onProfile = onProfile, onBack = onBack)
        ScreenTitle("Buat Job", subtitle = "Isi detail job, target penerima, lalu simpan")
        // While loading, only the loading indicator is drawn. The field values survive because
        // they are held above this branch.
        if (state.loading) {
            LoadingState()
        } else {
            // verticalScroll comes before padding, so the padding scrolls with the content instead
            // of framing a fixed viewport.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionCard("Konten") {
                    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Judul") }, singleLine = true)
                    Spacer(Modifier.height(Spacing.sm))
                    // Attachment refs from the picker are appended to this text. If "Cek toko  "
                    // gets upload id 42, it becomes "Cek toko\n\n![Lampiran](jobmedia:42)\n". A
                    // cancelled pick gives a null uri and changes nothing.
                    OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Deskripsi") }, minLines = 4)
                    Spacer(Modifier.height(Spacing.xs))
                    // The request limits the system picker to images.
                    OutlinedButton(
                        onClick = { attachmentPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("+ Lampiran", color = primaryDark) }
                }

                SectionCard("Kategori") {
                    Box {
                        OutlinedButton(onClick = { categoryMenu = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                            // Shows the name of the selected category. The placeholder shows when
                            // categoryId is empty or matches no loaded category.
                            Text(state.categories.find { it.id == categoryId }?.name ?: "Pilih kategori")
                        }
                        DropdownMenu(expanded = categoryMenu, onDismissRequest = { categoryMenu = false }) {
                            // Picking a category overwrites points with that category's
                            // defaultPoints and discards any number typed before.
                            state.categories.forEach { cat ->
                                DropdownMenuItem(text = { Text(cat.name) }, onClick = {
                                    categoryId = cat.id; points = cat.defaultPoints.toString(); categoryMenu = false
                                })
                            }
                        }
                    }
                    Spacer(Modifier.height(Spacing.xs))
                    // A category created in this dialog becomes the selection, and its default
                    // points fill the points field.
                    TextButton(onClick = { dialog = "category" }) { Text("+ Kategori baru") }
                }

                SectionCard("Klien") {
                    // An empty clientName means the job has no client.
                    Text("Terpilih: ${clientName.ifEmpty { "Tanpa klien" }}", color = textPrimary, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(Spacing.xs))
                    // Every keystroke starts a search, and its callback replaces clientResults
                    // with the rows it returns.
                    OutlinedTextField(
                        clientQuery,
                        { clientQuery = it; vm.searchClients(it) { rows -> clientResults = rows } },
                        Modifier.fillMaxWidth(),
                        label = { Text("Cari klien") },
                        singleLine = true,
                    )
                    // A blank search lists the loaded clients.
                    val shown = if (clientQuery.isBlank()) state.clients else clientResults
                    // This row counts as selected whenever clientId is empty. Tapping it clears
                    // both the id and the name.
                    ChoiceRow("Tanpa klien", clientId.isEmpty()) { clientId = ""; clientName = "" }
                    // Selection is matched by id and kept in clientId and clientName. A client
                    // stays chosen even when a later search no longer lists it.
                    shown.forEach { c -> ChoiceRow(c.name, clientId == c.id) { clientId = c.id; clientName = c.name } }
                    // The draft and error are reset before the dialog opens, so an earlier attempt
                    // does not carry over.
                    TextButton(onClick = { clientForm = ClientForm(); clientError = ""; dialog = "client" }) { Text("+ Klien baru") }
                }

                SectionCard("Detail") {
                    // NumberField strips non-digits, so only an empty value or one too large for
                    // Int fails toIntOrNull. Both are sent as 0.
                    NumberField(quota, { quota = it }, "Kuota")
                    NumberField(points, { points = it }, "Poin")
                    NumberField(duration, { duration = it }, "Durasi kerja (menit)")
                    // weight(1f) on both fields splits the row width equally between the minimum
                    // and maximum.
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
                        NumberField(durationMin, { durationMin = it }, "Durasi min.", Modifier.weight(1f))
                        NumberField(durationMax, { durationMax = it }, "Durasi maks.", Modifier.weight(1f))
                    }
                    NumberField(grace, { grace = it }, "Tenggang kirim (menit)")
                    CheckRow("Klien terlihat oleh anggota", clientVisible) { clientVisible = it }
                    CheckRow("Wajib bukti foto", evidenceRequired) { evidenceRequired = it }
                    CheckRow("Jadwal acak", randomSchedule) { randomSchedule = it }
                    // The start and end fields show only for a random schedule.
                    if (randomSchedule) {
                        OutlinedTextField(startAt, { startAt = it }, Modifier.fillMaxWidth(), label = { Text("Mulai (RFC 3339)") }, placeholder = { Text("2025-01-31T08:00:00+07:00") }, singleLine = true)
                        OutlinedTextField(endAt, { endAt = it }, Modifier.fillMaxWidth(), label = { Text("Selesai (RFC 3339)") }, placeholder = { Text("2025-01-31T17:00:00+07:00") }, singleLine = true)
                    }
                }

                SectionCard("Target") {
                    // Each button opens its picker. Its label carries the number of ids already
                    // chosen.
                    TargetButton("Wilayah", regionIds.size) { dialog = "region" }
                    TargetButton("Pekerjaan", occupationIds.size) { dialog = "occupation" }
                    TargetButton("Platform", platformIds.size) { dialog = "platform" }
                    TargetButton("Anggota", memberIds.size) { dialog = "member" }
                    Spacer(Modifier.height(Spacing.xs))
                    // -1 means the count is not known (not loaded yet or the preview failed).
                    Text(
                        if (state.targetCount >= 0) "Perkiraan penerima: ${state.targetCount} anggota" else "Perkiraan penerima belum tersedia",
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Retry is offered only while the category list is empty, which is taken to mean
                // the lookups did not load. Other errors get a banner without retry.
                if (state.error.isNotEmpty()) ErrorBanner(state.error, onRetry = if (state.categories.isEmpty()) ({ vm.loadLookups() }) else null)
                if (state.notice.isNotEmpty()) Text(state.notice, color = primaryDark, style = MaterialTheme.typography.bodySmall)
                // Submit sends status "open" and a schedule of "random" or "immediate" from the
                // checkbox. Numbers are parsed with a 0 fallback, so an empty quota or
                // "99999999999" both become 0. The button is disabled while state.saving is set,
                // which blocks a second submit during a save.
                Button(
                    onClick = {
                        vm.create(
                            title, description, categoryId, clientId,
                            quota.toIntOrNull() ?: 0, points.toIntOrNull() ?: 0,
                            duration.toIntOrNull() ?: 0, durationMin.toIntOrNull() ?: 0, durationMax.toIntOrNull() ?: 0, grace.toIntOrNull() ?: 0,
                            "open", clientVisible, evidenceRequired,
                            if (randomSchedule) "random" else "immediate", startAt, endAt, targets,
                            onSuccess = onJobSaved,
                        )
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    enabled = !state.saving,
                ) { Text(if (state.saving) "Menyimpan…" else "Simpan job") }
            }
        }
    }

    // Dialogs are drawn outside the form column. The client dialog's onPick copies the village
    // result's string ids as Ints, falling back to 0. For postal code it keeps the previous value
    // when the result's code is blank, keeps only digits and cuts to five, so "4011-5" becomes
    // "40115". The region picker loads each level on demand through vm.regionChildren. Occupations
    // form one group per category holding its sub-occupations, while platforms form a single
    // group.
    when (dialog) {
        "category" -> JobCategoryDialog(
            onClose = { dialog = "" },
            onCreate = { name, defaultPoints ->
                vm.addCategory(name, defaultPoints) { id -> categoryId = id; points = defaultPoints.toString(); dialog = "" }
            },
        )
        "client" -> ClientFormDialog(
            title = "Klien baru",
            form = clientForm,
            saving = clientSaving,
            error = clientError,
            onClose = { dialog = "" },
            onChange = { t -> clientForm = t(clientForm); clientError = "" },
            onSave = {
                clientSaving = true
                vm.addClient(
                    clientForm,
                    onDone = { id, name -> clientSaving = false; clientId = id; clientName = name; dialog = "" },
                    onError = { clientSaving = false; clientError = it },
                )
            },
            search = { q -> vm.searchVillages(q) },
            onPick = { r ->
                clientForm = clientForm.copy(
                    villageId = r.id.toIntOrNull() ?: 0,
                    provinceId = r.provinceId.toIntOrNull() ?: 0,
                    regencyId = r.regencyId.toIntOrNull() ?: 0,
                    districtId = r.districtId.toIntOrNull() ?: 0,
                    pickedPath = r.path,
                    postalCode = r.postalCode.ifBlank { clientForm.postalCode }.filter(Char::isDigit).take(5),
                )
            },
        )
        "region" -> RegionTargetDialog(
            selected = regionIds,
            onChange = { regionIds = it },
            onClose = { dialog = "" },
            load = { parent, level -> vm.regionChildren(parent, level) },
        )
        "occupation" -> ChecklistDialog(
            title = "Pilih pekerjaan",
            subtitle = "Anggota dengan salah satu pekerjaan terpilih menjadi target.",
            groups = state.occupations.map { c -> ChecklistGroup(c.name, c.subs.map { it.id to it.name }) },
            selected = occupationIds,
            onChange = { occupationIds = it },
            onClose = { dialog = "" },
            searchable = true,
        )
        "platform" -> ChecklistDialog(
            title = "Pilih platform",
            subtitle = "Anggota yang punya akun di salah satu platform terpilih menjadi target.",
            groups = listOf(ChecklistGroup("Platform", state.platforms.map { it.id to it.name })),
            selected = platformIds,
            onChange = { platformIds = it },
            onClose = { dialog = "" },
        )
        "member" -> MemberTargetDialog(
            selected = memberIds,
            labelOf = emptyMap(),
            onChange = { memberIds = it },
            onClose = { dialog = "" },
            search = { q -> vm.searchMembers(q) },
        )
    }
}

/**
 * Used for every count field, here and in the category dialog.
 */
@Composable
private fun NumberField(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier.fillMaxWidth()) {
    // Non-digits are filtered out of every change, so a pasted "1.000" becomes "1000". The number
    // keyboard alone does not stop such input.
    OutlinedTextField(
        value,
        { onChange(it.filter(Char::isDigit)) },
        modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row handles the tap. The Checkbox has a null onCheckedChange, so a tap toggles the
    // value exactly once.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, color = textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // A null onClick leaves taps to the row's clickable, so the radio button is display-only.
        RadioButton(selected = selected, onClick = null)
        Text(label, color = textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun TargetButton(label: String, count: Int, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        // A count of 0 shows the bare label. Three regions show as "Wilayah (3)".
        Text(if (count > 0) "$label ($count)" else label, color = primaryDark)
    }
}

/**
 * The name and points live only while the dialog is shown. Each time it is opened again, it starts
 * empty.
 */
@Composable
private fun JobCategoryDialog(onClose: () -> Unit, onCreate: (String, Int) -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    var defaultPoints by rememberSaveable { mutableStateOf("") }
    // Tapping outside the dialog or pressing back calls onClose, which closes it without creating
    // anything.
    Dialog(onDismissRequest = onClose) {
        Card(shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            Column(modifier = Modifier.padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                Text("Kategori baru", style = MaterialTheme.typography.headlineSmall)
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nama kategori") }, singleLine = true)
                NumberField(defaultPoints, { defaultPoints = it }, "Poin bawaan")
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onClose) { Text("Batal") }
                    // Simpan does not close the dialog itself. The caller closes it when
                    // addCategory returns an id. Blank points are sent as 0.
                    Button(onClick = { onCreate(name, defaultPoints.toIntOrNull() ?: 0) }) { Text("Simpan") }
                }
            }
        }
    }
}
