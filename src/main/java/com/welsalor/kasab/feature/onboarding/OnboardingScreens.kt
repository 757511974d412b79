/*
 * Builds the onboarding UI: a two-step profile form, cascading region pickers and a registration
 * status screen. The profile form reads the draft, categories, saving flag, navigation and error
 * from OnboardingViewModel flows and writes every edit back through vm.update with a copied draft.
 * Most text inputs are normalised as they are typed. Each RegionDropdown loads its own options
 * from vm.regions, keyed on its parent id, so choosing a higher level clears the lower ids and
 * makes the next dropdown reload. StatusScreen starts its view model on entry, stops it on
 * disposal, and hands off through onActive. The private helpers copy a picked region into the
 * draft, title-case words, and convert between yyyy-MM-dd strings and UTC-midnight milliseconds
 * for the date picker.
 */
package com.welsalor.kasab.feature.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.util.concurrent.CancellationException
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.material3.SelectableDates
import com.welsalor.kasab.ui.components.AddressSearchField
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.theme.TextMuted
import com.welsalor.kasab.ui.theme.TextPrimary
import java.time.LocalDate
import java.time.ZoneId
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.BadgeTone
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.SectionCard
import com.welsalor.kasab.ui.components.StatusBadge
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.appBackground
import com.welsalor.kasab.ui.theme.danger
import com.welsalor.kasab.ui.theme.dangerContainer
import com.welsalor.kasab.ui.theme.primary
import com.welsalor.kasab.ui.theme.primaryContainer
import com.welsalor.kasab.ui.theme.textPrimary
import com.welsalor.kasab.ui.theme.textSecondary
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

// RegionDropdown: a read-only dropdown that loads its options for a region level and shows
// a retry action when loading fails.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegionDropdown(label: String,
    parentId: String,
    level: String,
    vm: OnboardingViewModel,
    selectedId: String,
    onSelect: (RegionNode) -> Unit,
    enabled: Boolean = true,
    required: Boolean = false
) {
    // Whether the menu is open; it is toggled only while the dropdown is enabled and closes on
    // dismiss or after a pick.
    var expanded by remember { mutableStateOf(value = false)  }
    // Options from the last successful load; they are emptied on failure and while disabled, so
    // the selected name resolves only against the current parent's list.
    var options by remember { mutableStateOf(listOf<RegionNode>())  }
    // True while a load runs; it swaps the field text for a loading message.
    var loading by remember { mutableStateOf(value = false)  }
    // Set when the last load threw a non-cancellation exception; it shows the retry button below
    // the field.
    var failed by remember { mutableStateOf(value = false) }
    // A counter that is only incremented, so each retry press changes a LaunchedEffect key and
    // reruns the load with the same parent and level.
    var reload by remember { mutableIntStateOf(value = 0)  }

    // The effect restarts whenever the parent, level, enabled flag or retry counter changes,
    // cancelling any load still running for the old keys.
    LaunchedEffect(parentId, level, enabled, reload) {
        // Level "1" is the top level and loads without a parent; every other level waits until its
        // parent id is known.
        if (enabled && (level == "1" || parentId.isNotEmpty())) {
            loading = true
            failed = false
            try {
                // An empty parent (only possible at level "1" here) is sent as "0".
                options = vm.regions(parentId.ifEmpty { "0" }, level)
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets a restarted or departing effect stop instead of
                // being recorded as a load failure; in that case loading is not reset here, which
                // the disabled branch below handles.
                throw e
            } catch (_: Exception) {
                // On failure the stale options are dropped, so no old selection name stays
                // visible.
                options = emptyList()
                failed = true
            }
            // Reached only after success or a handled failure.
            loading = false
        } else {
            // Options, the error and a cancelled load's flag are cleared while the dropdown is
            // disabled or has no parent yet.
            options = emptyList()
            // Clearing failed hides the retry button while the dropdown cannot load anyway.
            failed = false
            // Also resets a loading flag left set by a cancelled load.
            loading = false
        }
    }
    
    // The name comes from the loaded options, so a selected id shows as blank until its list
    // arrives, or if the id is not in it.
    val selectedName = options.find { it.id == selectedId }?.name.orEmpty()
    
    Column {
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { if (enabled) expanded = !expanded }
        ) {
            // The read-only field is the menu anchor; with PrimaryNotEditable, tapping it opens
            // the menu instead of the keyboard.
            OutlinedTextField(
                value = if (loading) "Memuat..." else selectedName,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(type = MenuAnchorType.PrimaryNotEditable),
                enabled = enabled,
                readOnly = true,
                label = { Text(label) },
                placeholder = if (required && selectedName.isEmpty()) ({ Text("Wajib diisi") }) else null,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
            )
            // Lists every loaded option; picking one reports the node to the caller and closes the
            // menu, while the caller decides which draft fields change.
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.name.orEmpty()) },
                        onClick = {
                            onSelect(option)
                            expanded = false
                        }
                    )
                }
            }
        }
        // The retry button uses the dropdown label in its message, for example "Provinsi" at the
        // top level.
        if (failed) {
            TextButton(onClick = { reload += 1 }) {
                Text("Gagal memuat $label. Coba lagi", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Renders the two-step profile form from the view model's draft and calls onSubmitted once the
 * view model's navigation turns to the status destination. Step values of 1 or below show
 * identity, address and WhatsApp. Higher values show occupations, and the bottom button switches
 * from nextStep to submit.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LengkapiProfilScreen(vm: OnboardingViewModel, onSubmitted: () -> Unit) {
    // The draft is the single source for every field; local state holds only the address search
    // text and the date dialog flag.
    val d by vm.draft.collectAsState()
    val cats by vm.cats.collectAsState()
    val saving by vm.saving.collectAsState()
    val nav by vm.nav.collectAsState()
    val err by vm.error.collectAsState()
    var query by remember { mutableStateOf("") }
    var showDatePicker by remember { mutableStateOf(false) }

    // Keyed on nav, so the callback runs each time nav changes to a Status value.
    LaunchedEffect(nav) { if (nav is OnboardingNav.Status) onSubmitted() }
    // Runs once when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { vm.retryOccupations() }

    Scaffold(
        bottomBar = {
            Surface(shadowElevation = 8.dp) {
                // The same button advances on step 1 and submits on step 2; it is disabled while
                // the view model reports saving.
                Button(
                    onClick = if (d.step <= 1) vm::nextStep else vm::submit,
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
            // Progress is half on step 1 and full on step 2.
            LinearProgressIndicator(progress = { if (d.step <= 1) 0.5f else 1f }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            // Any view model error is shown above the current step's fields.
            if (err.isNotEmpty()) Text(err, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(4.dp))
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
                // Read-only with an empty change handler; the date is set only through the picker
                // dialog below.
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
                    // Each pair is the stored gender code and its label; the codes "L" and "P" are
                    // what the draft keeps.
                    listOf("L" to "Laki-laki", "P" to "Perempuan").forEach { (code, label) ->
                        Row(
                            Modifier.clickable { vm.update { it.copy(gender = code) } },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Both the row and the checkbox set this code regardless of the
                            // checked value, so the two boxes act as a single choice and tapping
                            // the selected one leaves it selected.
                            Checkbox(d.gender == code, { vm.update { it.copy(gender = code) } })
                            Text(label)
                        }
                    }
                }
                Text("Alamat", style = MaterialTheme.typography.titleSmall, color = TextPrimary)
                // Search mode fills all four region ids from one picked village, while manual mode
                // chains four dropdowns.
                if (!d.manual) {
                    // The query text lives only in this composable, while the picked label comes
                    // from the draft's pickedPath.
                    AddressSearchField(
                        query = query, onQueryChange = { query = it },
                        pickedLabel = d.pickedPath,
                        search = { q -> vm.searchVillages(q) },
                        labelOf = { r -> r.path },
                        onPick = { r -> applyPicked(vm, r) },
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = { vm.update { it.copy(manual = true) } }) { Text("Isi alamat manual") }
                } else {
                    // Choosing a province clears the regency, district, village and picked path,
                    // so lower dropdowns reset and reload for the new parent.
                    RegionDropdown("Provinsi", "", "1", vm, d.provinceId,
                        { n -> vm.update { it.copy(provinceId = n.id, regencyId = "", districtId = "", villageId = "", pickedPath = "") } }, required = true)
                    // Enabled only once a province is chosen; its parent id drives the options it
                    // loads.
                    RegionDropdown("Kabupaten/Kota", d.provinceId, "2", vm, d.regencyId,
                        { n -> vm.update { it.copy(regencyId = n.id, districtId = "", villageId = "", pickedPath = "") } }, d.provinceId.isNotEmpty(), required = true)
                    RegionDropdown("Kecamatan", d.regencyId, "3", vm, d.districtId,
                        { n -> vm.update { it.copy(districtId = n.id, villageId = "", pickedPath = "") } }, d.regencyId.isNotEmpty(), required = true)
                    // A village with a non-blank postal code replaces the draft's code; otherwise
                    // the current code stays. Either way only digits are kept, at most five, for
                    // example "12 345-6" becomes "12345".
                    RegionDropdown("Desa/Kelurahan", d.districtId, "4", vm, d.villageId,
                        { n ->
                            vm.update { it.copy(villageId = n.id, pickedPath = "", postalCode = (n.postalCode.takeIf { p -> p.isNotBlank() } ?: it.postalCode).filter { c -> c.isDigit() }.take(5)) }
                        }, d.districtId.isNotEmpty(), required = true)
                    // Switching back to search leaves the chosen ids in the draft; only the manual
                    // flag changes.
                    OutlinedButton(onClick = { vm.update { it.copy(manual = false) } }) { Text("Cari alamat") }
                }
                // RT/RW berdekatan (setengah-setengah)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // RT and RW keep only digits, at most three each; typing "01a23" stores "012".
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
                // Street text is title-cased on every keystroke, like the name and birth place
                // fields.
                OutlinedTextField(
                    d.street,
                    { vm.update { x -> x.copy(street = it.titleCaseWords()) } },
                    Modifier.fillMaxWidth(),
                    label = { Text("Jalan") },
                    placeholder = { Text("Nama jalan dan nomor rumah") }
                )
                // Typed postal codes follow the same digits-only, five-character rule as codes
                // taken from a picked region.
                OutlinedTextField(
                    d.postalCode,
                    { vm.update { x -> x.copy(postalCode = it.filter { c -> c.isDigit() }.take(5)) } },
                    Modifier.fillMaxWidth(),
                    label = { Text("Kode pos") },
                    placeholder = { Text("5 digit") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // WhatsApp keeps digits only, up to 15, so a leading plus sign or spaces are
                // dropped as typed.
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
                OutlinedButton(onClick = vm::prevStep, enabled = !saving) { Text("Kembali") }
                Text("Pekerjaan (boleh lebih dari 1)", style = MaterialTheme.typography.titleSmall, color = TextPrimary)
                // The loading hint shows only when no categories have arrived and there is no
                // error; after an error the list stays empty without the hint.
                if (cats.isEmpty() && err.isEmpty()) Text("Memuat pekerjaan...", color = TextMuted)
                cats.forEach { c ->
                    Text(c.name, style = MaterialTheme.typography.bodyMedium, color = TextPrimary)
                    // Each sub-item is checked when its id is in the draft's occupation ids.
                    c.subs.forEach { s ->
                        val checked = s.id in d.occupationIds
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // Toggles membership: an id already present is removed, otherwise
                                // it is added, so choosing b with a selected gives a and b.
                                vm.update {
                                    it.copy(
                                        occupationIds = if (s.id in d.occupationIds) d.occupationIds - s.id else d.occupationIds + s.id
                                    )
                                }
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The checkbox applies the same toggle as the row and ignores the
                            // boolean it is passed.
                            Checkbox(checked, {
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
        // Remembered while the dialog stays in composition: the last millisecond of today in the
        // device zone, found as tomorrow's local midnight minus one.
        val maxMillis = remember {
            ZoneId.systemDefault().let { zone ->
                LocalDate.now().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
            }
        }
        // The dialog opens on the stored birth date; an empty or unparsable value opens it with
        // nothing selected.
        val dpState = rememberDatePickerState(
            initialSelectedDateMillis = d.birthDate.toUtcMillisOrNull(),
            selectableDates = object : SelectableDates {
                // The picker passes each date as UTC-midnight milliseconds; dates whose value
                // passes the end-of-today bound are disabled.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean = utcTimeMillis <= maxMillis
            },
        )
        // OK with no selection only closes the dialog, leaving the stored birth date unchanged;
        // Batal and outside taps also just close it.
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

// Status screen: shows a registration under review or one that was rejected,
// with its reason and any error.
@Composable
fun StatusScreen(vm: StatusViewModel, onActive: () -> Unit) {
    // A non-empty rejection reason switches the screen to its rejected look.
    val reason by vm.rejectedReason.collectAsState(); val error by vm.error.collectAsState(); val active by vm.active.collectAsState()
    // start runs once on entry and stop on disposal, so the view model's work runs only while this
    // screen is shown.
    DisposableEffect(Unit) { vm.start(); onDispose { vm.stop() } }
    // Navigates away once the view model reports the account active.
    LaunchedEffect(active) { if (active) onActive() }
    // Rejection is derived only from the reason text being non-empty.
    val rejected = reason.isNotEmpty()
    Column(Modifier.fillMaxSize().background(appBackground)) {
        // The back action and the profile avatar are hidden.
        AppHeader(onProfile = {}, showProfile = false)
        ScreenTitle("Status", subtitle = "Peninjauan pendaftaran oleh admin")
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Spacing.lg, vertical = Spacing.xl), horizontalAlignment = Alignment.CenterHorizontally) {
            // Status glyph: a tinted circle holds an icon (search while pending,
            // warning when rejected).
            Box(
                Modifier.size(72.dp).clip(CircleShape).background(if (rejected) dangerContainer else primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (rejected) Icons.Filled.Warning else Icons.Filled.Search,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = if (rejected) danger else primary,
                )
            }
            Spacer(Modifier.height(Spacing.lg))
            // The heading is the same in both states; only the glyph, badge and reason card
            // change.
            Text("Akun dalam peninjauan", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = textPrimary, textAlign = TextAlign.Center)
            Spacer(Modifier.height(Spacing.sm))
            // Semantic status pill.
            StatusBadge(
                if (rejected) "Perlu perbaikan data" else "Menunggu persetujuan admin",
                tone = if (rejected) BadgeTone.Bad else BadgeTone.Warn,
            )
            Spacer(Modifier.height(Spacing.lg))
            SectionCard("Status pendaftaran") {
                Text("Registrasi, PIRT, dan alamat dipakai untuk keamanan serta verifikasi lokasi.", style = MaterialTheme.typography.bodySmall, color = textSecondary)
            }
            if (rejected) { Spacer(Modifier.height(Spacing.lg))
                // Rejection is a danger state: use the semantic danger container/role.
                Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = dangerContainer) {
                    Column(Modifier.padding(Spacing.lg)) {
                        Text("Alasan penolakan", style = MaterialTheme.typography.titleSmall, color = danger)
                        Spacer(Modifier.height(Spacing.xs))
                        // The reason is shown exactly as received, after a fixed prefix.
                        Text("Ditolak: $reason", style = MaterialTheme.typography.bodySmall, color = danger)
                    }
                } }
            // Errors show below the cards in either state.
            if (error.isNotEmpty()) { Spacer(Modifier.height(Spacing.lg)); ErrorBanner(error) }
        }
    }
}

// Onboarding profile helpers: applying a picked region to the draft, title-casing words, and
// converting between date strings and UTC milliseconds.

// Copies the picked region into the draft; a blank region postal code keeps the current one,
// reduced to at most five digits.
private fun applyPicked(vm: OnboardingViewModel, r: RegionNode) {
    // All four region levels come from the single picked node, whose own id is the village.
    vm.update {
        it.copy(
            provinceId = r.provinceId,
            regencyId = r.regencyId,
            districtId = r.districtId,
            villageId = r.id,
            pickedPath = r.path,
            postalCode = r.postalCode.ifBlank { it.postalCode }.filter(Char::isDigit).take(5),
        )
    }
}

/**
 * Splits on single spaces and title-cases only the first character of each piece, leaving the rest
 * as typed, so "jalan mAWAR" becomes "Jalan MAWAR". Runs of spaces yield empty pieces that are
 * kept, so spacing survives the round trip.
 */
private fun String.titleCaseWords(): String = split(" ").joinToString(" ") { w ->
    if (w.isEmpty()) w else w[0].titlecase() + w.substring(1)
}

/**
 * Parses a yyyy-MM-dd string as a date at UTC midnight, matching the picker's millisecond
 * convention; the string for one day after the epoch gives 86400000.
 */
internal fun String.toUtcMillisOrNull(): Long? = try {
    LocalDate.parse(this, DateTimeFormatter.ISO_LOCAL_DATE)
        .atStartOfDay(ZoneOffset.UTC)
        .toInstant()
        .toEpochMilli()
} catch (e: Throwable) {
    // Any parse failure, including an empty string, gives null instead of an exception.
    null
}

/**
 * Formats in UTC, the inverse of toUtcMillisOrNull, so the picked day is stored without the device
 * zone shifting it; 86400000 formats back to the day after the epoch.
 */
internal fun formatUtcDate(millis: Long): String = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    .withZone(ZoneOffset.UTC)
    .format(Instant.ofEpochMilli(millis))
