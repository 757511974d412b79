/*
 * Builds the profile page from several view model flows: the loaded profile, an editable copy,
 * occupation categories, save progress and messages, and the password form. Every field edit goes
 * through vm.updateEdit or vm.updatePassword with a copy lambda, so form values live in the view
 * model and the screen only reflects them. The edit form and password section appear only once the
 * editable copy exists, and Simpan stays disabled until then. The screen itself keeps only the
 * address query, the date picker flag and one password visibility flag.
 */
package com.welsalor.kasab.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.welsalor.kasab.feature.onboarding.RegionNode
import com.welsalor.kasab.feature.onboarding.formatUtcDate
import com.welsalor.kasab.feature.onboarding.toUtcMillisOrNull
import com.welsalor.kasab.ui.components.AddressSearchField
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.InfoRow
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.SectionCard
import com.welsalor.kasab.ui.components.eyeOff
import com.welsalor.kasab.ui.components.eyeOn
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.danger
import com.welsalor.kasab.ui.theme.screenBackground
import com.welsalor.kasab.ui.theme.success
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary

// Profile screen: the member's data, the edit form with the password section, sosmed and logout.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(vm: ProfileViewModel, onBack: () -> Unit, onSosmed: () -> Unit, onLogout: () -> Unit) {
    // Each flow is collected separately, so a change in any one of them recomposes the screen with
    // the latest values of all.
    val state by vm.state.collectAsState()
    val edit by vm.edit.collectAsState()
    val cats by vm.cats.collectAsState()
    val saving by vm.saving.collectAsState()
    val saveMsg by vm.saveMsg.collectAsState()
    val saveError by vm.saveError.collectAsState()
    val pw by vm.password.collectAsState()
    // The context is read here because vm.save takes it as an argument.
    val ctx = LocalContext.current
    // The address search text is local and resets when the screen re-enters composition; only a
    // picked result reaches the view model.
    var query by remember { mutableStateOf("") }
    // These are kept as MutableState objects, not delegated vars, so they can be handed to
    // DatePickerToggleButton and PasswordVisibilityIcon.
    val showDatePicker = remember { mutableStateOf(false) }
    val showPassword = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadOccupations() }

    Column(Modifier.fillMaxSize().background(screenBackground)) {
        AppHeader(onProfile = {}, onBack = onBack, showProfile = false)
        ScreenTitle("Profil", subtitle = "Data anggota dan kata sandi")
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // The spinner shows only while loading with no profile yet; once a profile is held, it
            // stays on screen during later loads.
            if (state.loading && state.profile == null) LoadingState()
            // Retry on the banner calls vm.load.
            if (state.error.isNotEmpty()) ErrorBanner(state.error, vm::load)
            state.profile?.let { p ->
                SectionCard("Data anggota") {
                    InfoRow("Nama", p.fullName)
                    InfoRow("Email", p.email)
                    InfoRow("Status", p.status)
                    InfoRow("Tempat, tgl lahir", p.birth)
                    InfoRow("Jenis kelamin", p.genderLabel)
                    InfoRow("Alamat", p.address)
                    InfoRow("Pekerjaan", p.occupations.joinToString(", ") { it.name })
                }
                SectionCard("Akun sosmed") {
                    // Platform ids are mapped to names through state.platformNames, and an unknown
                    // id shows as the raw id.
                    p.accounts.forEach { a -> InfoRow(state.platformNames[a.platformId] ?: a.platformId, a.username) }
                    OutlinedButton(onClick = onSosmed, modifier = Modifier.fillMaxWidth()) { Text("Kelola akun sosmed") }
                }
            }
            edit?.let { e ->
                SectionCard("Ubah profil") {
                    // Each field writes through a copy of the edit state, so only the touched
                    // field changes.
                    OutlinedTextField(e.fullName, { v -> vm.updateEdit { it.copy(fullName = v) } }, Modifier.fillMaxWidth(), label = { Text("Nama lengkap") }, singleLine = true)
                    OutlinedTextField(e.birthPlace, { v -> vm.updateEdit { it.copy(birthPlace = v) } }, Modifier.fillMaxWidth(), label = { Text("Tempat lahir") }, singleLine = true)
                    // Read-only; the date is set through the date picker.
                    OutlinedTextField(
                        e.birthDate,
                        {},
                        Modifier.fillMaxWidth(),
                        readOnly = true,
                        label = { Text("Tanggal lahir") },
                        trailingIcon = { DatePickerToggleButton(showDatePicker) },
                    )
                    Text("Jenis kelamin", style = MaterialTheme.typography.titleSmall, color = textPrimary)
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.lg), verticalAlignment = Alignment.CenterVertically) {
                        // Gender uses checkboxes as a single choice. Tapping the row or the box
                        // sets that code, and a box is checked only when its code equals e.gender,
                        // so at most one is checked and tapping the checked one leaves it set.
                        listOf("L" to "Laki-laki", "P" to "Perempuan").forEach { (code, label) ->
                            Row(Modifier.clickable { vm.updateEdit { it.copy(gender = code) } }, verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(e.gender == code, { vm.updateEdit { it.copy(gender = code) } })
                                Text(label)
                            }
                        }
                    }
                    Text("Alamat", style = MaterialTheme.typography.titleSmall, color = textPrimary)
                    // The address is chosen from village search results: the query text is local,
                    // the picked path shown comes from the edit state, and a pick goes to
                    // vm.applyPicked.
                    AddressSearchField(
                        query = query, onQueryChange = { query = it },
                        pickedLabel = e.pickedPath,
                        search = { q -> profileVillageSearch(vm, q) },
                        labelOf = { r: RegionNode -> r.path },
                        onPick = { r -> vm.applyPicked(r) },
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        // The number keyboard is only a hint, and whatever text is typed is stored
                        // as is.
                        OutlinedTextField(e.rt, { v -> vm.updateEdit { it.copy(rt = v) } }, Modifier.weight(1f), label = { Text("RT") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                        OutlinedTextField(e.rw, { v -> vm.updateEdit { it.copy(rw = v) } }, Modifier.weight(1f), label = { Text("RW") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                    }
                    OutlinedTextField(e.street, { v -> vm.updateEdit { it.copy(street = v) } }, Modifier.fillMaxWidth(), label = { Text("Jalan") })
                    OutlinedTextField(e.postalCode, { v -> vm.updateEdit { it.copy(postalCode = v) } }, Modifier.fillMaxWidth(), label = { Text("Kode pos") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                    OutlinedTextField(
                        e.whatsapp,
                        { v -> vm.updateEdit { it.copy(whatsapp = v) } },
                        Modifier.fillMaxWidth(),
                        label = { Text("WhatsApp") },
                        placeholder = { Text("Isi ulang setiap menyimpan") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                }
                SectionCard("Pekerjaan") {
                    // An empty category list shows the loading text; an empty list is not treated
                    // as a separate case.
                    if (cats.isEmpty()) Text("Memuat pekerjaan...", color = textMuted)
                    cats.forEach { c ->
                        Text(c.name, style = MaterialTheme.typography.bodyMedium, color = textPrimary)
                        c.subs.forEach { s ->
                            val id = s.id.toIntOrNull()
                            Row(Modifier.fillMaxWidth().clickable { id?.let(vm::toggleOccupation) }, verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(id != null && id in e.occupationIds, { id?.let(vm::toggleOccupation) })
                                Text(s.name)
                            }
                        }
                    }
                }
                SectionCard("Kata sandi") {
                    // passwordSet has three states. Null shows a loading text and no fields, false
                    // shows only the new and repeat fields, and true also adds the current
                    // password field.
                    when (pw.passwordSet) {
                        null -> Text("Memuat status kata sandi...", color = textMuted)
                        false -> Text("Akun ini belum punya kata sandi. Atur kata sandi; verifikasi Google diminta saat menyimpan.", color = textMuted, style = MaterialTheme.typography.bodySmall)
                        true -> Text("Kosongkan bila kata sandi tidak diganti.", color = textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    // One visibility flag and one eye button are shared, so toggling on any field
                    // shows or hides all of them.
                    val hidden = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation()
                    val eye: @Composable () -> Unit = { IconButton(onClick = { showPassword.value = !showPassword.value }) { PasswordVisibilityIcon(showPassword) } }
                    if (pw.passwordSet == true) {
                        OutlinedTextField(pw.current, { v -> vm.updatePassword { it.copy(current = v) } }, Modifier.fillMaxWidth(), label = { Text("Kata sandi saat ini") }, visualTransformation = hidden, trailingIcon = eye, singleLine = true)
                    }
                    if (pw.passwordSet != null) {
                        OutlinedTextField(pw.next, { v -> vm.updatePassword { it.copy(next = v) } }, Modifier.fillMaxWidth(), label = { Text("Kata sandi baru") }, visualTransformation = hidden, trailingIcon = eye, singleLine = true)
                        OutlinedTextField(pw.confirm, { v -> vm.updatePassword { it.copy(confirm = v) } }, Modifier.fillMaxWidth(), label = { Text("Ulangi kata sandi") }, visualTransformation = hidden, trailingIcon = eye, singleLine = true)
                    }
                }
            }
            // Save errors and save messages show only when their strings are non-empty.
            if (saveError.isNotEmpty()) ErrorBanner(saveError)
            if (saveMsg.isNotEmpty()) Text(saveMsg, color = success, style = MaterialTheme.typography.bodyMedium)
            // Saving needs an edit copy and no save already running, and the label switches to the
            // progress text while saving.
            Button(onClick = { vm.save(ctx) }, enabled = !saving && edit != null, modifier = Modifier.fillMaxWidth()) {
                Text(if (saving) "Menyimpan..." else "Simpan")
            }
            Spacer(Modifier.height(Spacing.sm))
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Keluar", color = danger) }
        }
    }

    // The picker opens on the stored birth date parsed to UTC millis, or on no date when the text
    // does not parse. OK writes the chosen day back formatted in UTC and closes; with no
    // selection, OK just closes.
    if (showDatePicker.value) {
        val dpState = rememberDatePickerState(initialSelectedDateMillis = edit?.birthDate?.toUtcMillisOrNull())
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = { TextButton(onClick = {
                dpState.selectedDateMillis?.let { millis -> vm.updateEdit { it.copy(birthDate = formatUtcDate(millis)) } }
                showDatePicker.value = false
            }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("Batal") } },
        ) { DatePicker(state = dpState) }
    }
}

/**
 * This is the trailing icon of the birth date field, and the flag it receives is the screen's
 * showDatePicker.
 */
@Composable
private fun DatePickerToggleButton(showDatePicker: MutableState<Boolean>) {
    // This only ever sets the flag to true, so whatever shows the picker must clear it on dismiss.
    IconButton(onClick = { showDatePicker.value = true }) {
        Icon(
            imageVector = Icons.Filled.DateRange,
            contentDescription = null,
        )
    }
}

/**
 * Shows the action a tap would take: a crossed-out eye while the password is visible.
 */
@Composable
private fun PasswordVisibilityIcon(visible: MutableState<Boolean>) {
    // The content description follows the same flag, so it names the action a tap would take.
    Icon(
        if (visible.value) eyeOff else eyeOn,
        if (visible.value) "Sembunyikan kata sandi" else "Tampilkan kata sandi",
        tint = textMuted,
    )
}

/**
 * Thin suspend wrapper so village search goes through the profile model.
 */
private suspend fun profileVillageSearch(
    model: ProfileViewModel,
    q: String,
): List<RegionNode> = model.searchVillages(q)
