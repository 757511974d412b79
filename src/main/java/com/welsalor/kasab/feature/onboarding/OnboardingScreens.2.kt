package com.welsalor.kasab.feature.onboarding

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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.material3.SelectableDates
import androidx.compose.runtime.LaunchedEffect
import com.welsalor.kasab.ui.components.AddressSearchField
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.theme.TextMuted
import com.welsalor.kasab.ui.theme.TextPrimary
import java.time.LocalDate
import java.time.ZoneId

@Composable
fun LengkapiProfilScreen(vm: OnboardingViewModel, onSubmitted: () -> Unit) {
    val d by vm.draft.collectAsState()
    val cats by vm.cats.collectAsState()
    val saving by vm.saving.collectAsState()
    val nav by vm.nav.collectAsState()
    val err by vm.error.collectAsState()
    var query by remember { mutableStateOf("") }
    var showDatePicker by remember { mutableStateOf(false) }

    // Only the display path is stored here. The region ids are left as they are.
    fun applyPicked(r: RegionNode) {
        vm.update { it.copy(pickedPath = r.path) }
    }

    // Keyed on nav, so it runs again on each nav change and leaves the screen once nav becomes
    // Status.
    LaunchedEffect(nav) { if (nav is OnboardingNav.Status) onSubmitted() }
    // Runs once when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { vm.retryOccupations() }

    Scaffold(
        bottomBar = {
            Surface(shadowElevation = 8.dp) {
                // Disabled while saving, so repeated taps cannot start a second submit.
                Button(
                    onClick = vm::submit,
                    enabled = !saving,
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                ) { Text(if (d.step <= 1) "Lanjut" else "Simpan") }
            }
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp, vertical = 16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ScreenTitle(
                title = "Lengkapi Profil",
                subtitle = if (d.step <= 1) "Langkah 1 dari 2: identitas, alamat, dan WhatsApp"
                else "Langkah 2 dari 2: pekerjaan",
            )
            LinearProgressIndicator(progress = { if (d.step <= 1) 0.5f else 1f }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            if (err.isNotEmpty()) Text(err, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(4.dp))
            // Any step at or below 1 shows the first form. Every other value shows occupations.
            if (d.step <= 1) {
                // Langkah 1: identitas + alamat + whatsapp
                OutlinedTextField(
                    d.fullName,
                    { vm.update { x -> x.copy(fullName = it.titleCaseWords()) } },
                    Modifier.fillMaxWidth(),
                    label = { Text("Nama lengkap") },
                    placeholder = { Text("Nama sesuai KTP") },
                    singleLine = true
                )
                OutlinedTextField(
                    d.birthPlace,
                    { vm.update { x -> x.copy(birthPlace = it.titleCaseWords()) } },
                    Modifier.fillMaxWidth(),
                    label = { Text("Tempat lahir") },
                    placeholder = { Text("Kota kelahiran") },
                    singleLine = true
                )
                // Read-only with a no-op change handler, so birthDate is only set through the date
                // picker.
                OutlinedTextField(
                    d.birthDate,
                    {},
                    Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text("Tanggal lahir") },
                    placeholder = { Text("Pilih tanggal") },
                    trailingIcon = {
                        IconButton(onClick = { showDatePicker = true }) {
                            Icon(Icons.Default.DateRange, contentDescription = "Pilih tanggal")
                        }
                    }
                )
                Text("Jenis kelamin", style = MaterialTheme.typography.titleSmall, color = TextPrimary)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Gender is stored as the code "L" or "P". Picking one replaces the other, so
                    // the checkboxes act as a single choice.
                    listOf("L" to "Laki-laki", "P" to "Perempuan").forEach { (code, label) ->
                        Row(
                            Modifier.clickable { vm.update { it.copy(gender = code) } },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Tapping an already checked box sets the same code again, so a chosen
                            // gender cannot be cleared here.
                            Checkbox(d.gender == code, { vm.update { it.copy(gender = code) } })
                            Text(label)
                        }
                    }
                }
                Text("Alamat", style = MaterialTheme.typography.titleSmall, color = TextPrimary)
                // Switching between search and manual entry keeps the other mode's fields; nothing
                // is cleared on toggle.
                if (!d.manual) {
                    AddressSearchField(
                        query = query, onQueryChange = { query = it },
                        pickedPath = d.pickedPath,
                        search = { q -> vm.searchAddress(q) },
                        itemLabel = { r -> r.path },
                        onPick = { r -> applyPicked(r) },
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = { vm.update { it.copy(manual = true) } }) { Text("Isi alamat manual") }
                } else {
                    // Choosing a province clears regency, district, village and pickedPath, so no
                    // lower level from a different parent is left behind.
                    RegionDropdown("Provinsi", "", "1", vm, d.provinceId,
                        { n -> vm.update { it.copy(provinceId = n.id, regencyId = "", districtId = "", villageId = "", pickedPath = "") } }, required = true)
                    // Each level stays disabled until its parent id is non-empty, and choosing it
                    // clears every level below.
                    RegionDropdown("Kabupaten/Kota", d.provinceId, "2", vm, d.regencyId,
                        { n -> vm.update { it.copy(regencyId = n.id, districtId = "", villageId = "", pickedPath = "") } }, d.provinceId.isNotEmpty(), required = true)
                    RegionDropdown("Kecamatan", d.regencyId, "3", vm, d.districtId,
                        { n -> vm.update { it.copy(districtId = n.id, villageId = "", pickedPath = "") } }, d.regencyId.isNotEmpty(), required = true)
                    RegionDropdown("Desa/Kelurahan", d.districtId, "4", vm, d.villageId,
                        { n ->
                            vm.update { it.copy(villageId = n.id, pickedPath = "", postalCode = (n.postalCode.takeIf { p -> p.isNotBlank() } ?: it.postalCode).filter { c -> c.isDigit() }.take(5)) }
                        }, d.districtId.isNotEmpty(), required = true)
                    OutlinedButton(onClick = { vm.update { it.copy(manual = false) } }) { Text("Cari alamat") }
                }
                // RT/RW berdekatan (setengah-setengah)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Digits only, at most 3. For example "01a2" becomes "012".
                    OutlinedTextField(
                        d.rt,
                        { vm.update { x -> x.copy(rt = it.filter { c -> c.isDigit() }.take(3)) } },
                        Modifier.weight(1f),
                        label = { Text("RT") },
                        placeholder = { Text("001") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    OutlinedTextField(
                        d.rw,
                        { vm.update { x -> x.copy(rw = it.filter { c -> c.isDigit() }.take(3)) } },
                        Modifier.weight(1f),
                        label = { Text("RW") },
                        placeholder = { Text("001") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                }
                OutlinedTextField(
                    d.street,
                    { vm.update { x -> x.copy(street = it.titleCaseWords()) } },
                    Modifier.fillMaxWidth(),
                    label = { Text("Jalan") },
                    placeholder = { Text("Nama jalan dan nomor rumah") }
                )
                OutlinedTextField(
                    d.postalCode,
                    { vm.update { x -> x.copy(postalCode = it.filter { c -> c.isDigit() }.take(5)) } },
                    Modifier.fillMaxWidth(),
                    label = { Text("Kode pos") },
                    placeholder = { Text("5 digit") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // Non-digits, including a leading "+", are stripped, and at most 15 digits are
                // kept.
                OutlinedTextField(
                    d.whatsapp,
                    { vm.update { x -> x.copy(whatsapp = it.filter { c -> c.isDigit() }.take(15)) } },
                    Modifier.fillMaxWidth(),
                    label = { Text("WhatsApp") },
                    placeholder = { Text("08xxxxxxxxxx") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true
                )
            } else {
                // Langkah 2: pekerjaan
                Text("Pekerjaan (boleh lebih dari 1)", style = MaterialTheme.typography.titleSmall, color = TextPrimary)
                // The loading text shows only while there are no categories and no error, so a
                // failed load shows just the error.
                if (cats.isEmpty() && err.isEmpty()) Text("Memuat pekerjaan...", color = TextMuted)
                cats.forEach { c ->
                    Text(c.name, style = MaterialTheme.typography.bodyMedium, color = TextPrimary)
                    c.subs.forEach { s ->
                        val checked = s.id in d.occupationIds
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // Tapping the row toggles membership: an id already in
                                // occupationIds is removed, otherwise it is added, so a tap always
                                // flips the current state.
                                vm.update {
                                    it.copy(
                                        occupationIds = if (s.id in d.occupationIds) d.occupationIds - s.id else d.occupationIds + s.id
                                    )
                                }
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(checked, {
                                // Same toggle as the row click, so tapping the box or the row
                                // gives the same result.
                                vm.update {
                                    it.copy(
                                        occupationIds = if (s.id in d.occupationIds) d.occupationIds - s.id else d.occupationIds + s.id
                                    )
                                }
                            })
                            Text(s.name)
                        }
                    }
                }
            }
        }
    }

    if (showDatePicker) {
        // Last millisecond of today in the device zone (start of tomorrow minus 1 ms), so dates
        // after today cannot be picked. It is remembered inside the dialog block, so it is
        // recomputed each time the dialog opens.
        val maxMillis = remember {
            ZoneId.systemDefault().let { z ->
                LocalDate.now().plusDays(1).atStartOfDay(z).toInstant().toEpochMilli() - 1
            }
        }
        // When birthDate cannot be converted, no date is preselected.
        val dpState = rememberDatePickerState(
            initialSelectedDateMillis = toUtcMillisOrNull(d.birthDate),
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean = utcTimeMillis <= maxMillis
            },
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = { TextButton(onClick = {
                dpState.selectedDateMillis?.let { millis -> vm.update { it.copy(birthDate = formatUtcDate(millis)) } }
                showDatePicker = false
            }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Batal") } },
        ) { DatePicker(state = dpState) }
    }
}
