/*
 * Renders the detail screen for one member from the state of MemberDetailViewModel, and lets
 * permitted staff change that member's staff roles. The main composable collects the state and
 * shows one of three things: a loading indicator, an error with a retry, or a scrolling stack of
 * section cards built from the loaded profile. The pending role action is kept as local dialog
 * state. RoleCard only reports which action was chosen. RoleActionDialog then collects the
 * caller's password and, for supervisors, optional province IDs, and hands them to vm.runAction
 * after closing itself.
 */
package com.welsalor.kasab.feature.member

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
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
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.core.util.AppLinks
import com.welsalor.kasab.core.util.Dates
import com.welsalor.kasab.feature.onboarding.MyProfile
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.BadgeTone
import com.welsalor.kasab.ui.components.RoleBadge
import com.welsalor.kasab.ui.components.SectionCard
import com.welsalor.kasab.ui.components.InfoRow
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.StatusBadge
import com.welsalor.kasab.ui.components.StatusTone
import com.welsalor.kasab.ui.theme.appBackground
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.success
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary

/** Detail view of one member: identity, address, occupation, social accounts, status and staff-role controls. */
@Composable
fun MemberDetailScreen(
    vm: MemberDetailViewModel,
    onBack: () -> Unit,
    onProfile: () -> Unit,
) {
    // collectAsState recomposes the screen each time the view model emits a new state.
    val state by vm.state.collectAsState()
    // Copying the profile into a local val lets the else branch below smart-cast it to non-null.
    val profile = state.profile
    // Null means no dialog is open. Because this uses remember rather than rememberSaveable, an
    // open dialog is dropped on a configuration change.
    var dialog by remember { mutableStateOf<RoleAction?>(null) }

    Column(Modifier.fillMaxSize().background(appBackground)) {
        AppHeader(onProfile = onProfile, onBack = onBack)
        // A blank full name falls back to the email. Until a profile exists, the subtitle reads
        // "Memuat data".
        ScreenTitle("Detail Anggota", subtitle = profile?.let { it.fullName.ifBlank { it.email } } ?: "Memuat data")

        // Branch order matters here. The loading indicator appears only while no profile is held,
        // so a reload with a profile already present keeps the content on screen. If loading has
        // finished and there is still no profile, the error banner shows a fallback message when
        // state.error is blank, and its retry calls vm.load.
        when {
            state.loading && profile == null -> LoadingState()
            profile == null -> Column(Modifier.padding(16.dp)) {
                ErrorBanner(state.error.ifBlank { "Data anggota tidak ditemukan." }) { vm.load() }
            }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // When a profile is already loaded, errors and notices appear above the cards
                // instead of replacing them.
                if (state.error.isNotEmpty()) ErrorBanner(state.error) { vm.load() }
                if (state.notice.isNotEmpty()) Text(state.notice, color = success, style = MaterialTheme.typography.bodyMedium)

                IdentityCard(profile)
                AddressCard(profile)
                OccupationCard(profile)
                if (profile.accounts.isNotEmpty()) SocialCard(profile, state.platforms)
                StatusCard(profile)
                // The callback only stores the chosen action, and that stored action is what opens
                // the dialog below.
                if (vm.canChangeRoles()) RoleCard(vm, profile) { dialog = it }

                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The dialog sits outside the Column, so it renders whichever branch is showing. Confirm
    // clears the dialog before runAction runs, so the dialog closes at once and its remembered
    // password and ticked provinces are discarded. A non-empty state.busy disables the confirm
    // button.
    dialog?.let { action ->
        RoleActionDialog(
            action = action,
            provinces = state.provinces.map { it.id to it.name },
            busy = state.busy.isNotEmpty(),
            onDismiss = { dialog = null },
            onConfirm = { pw, region ->
                dialog = null
                vm.runAction(action, pw, region)
            },
        )
    }
}

@Composable
private fun IdentityCard(p: MyProfile) {
    SectionCard("Identitas") {
        InfoRow("Nama lengkap", p.fullName)
        InfoRow("Email", p.email)
        // Account status colour-coded; member roles shown as role badges.
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Status", modifier = Modifier.width(140.dp), color = textMuted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(8.dp))
            // StatusTone turns the raw status string into both the badge text and its tone.
            StatusBadge(StatusTone.label(p.status), StatusTone.tone(p.status))
        }
        if (p.roles.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Peran", modifier = Modifier.width(140.dp), color = textMuted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.width(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each role code is passed through roleLabel before it is displayed.
                    p.roles.forEach { RoleBadge(roleLabel(it)) }
                }
            }
        }
        InfoRow("Tempat, tanggal lahir", p.birth)
        InfoRow("Jenis kelamin", p.genderLabel)
    }
}

/**
 * Maps the three known role codes to display text. Any other code is shown unchanged, so
 * "treasurer" stays "treasurer".
 */
private fun roleLabel(role: String): String = when (role) {
    "super_admin" -> "Super Admin"
    "supervisor" -> "Supervisor"
    "admin" -> "Admin"
    else -> role
}

/**
 * Each address field is passed to InfoRow as stored, even when it is blank.
 */
@Composable
private fun AddressCard(p: MyProfile) {
    SectionCard("Alamat") {
        InfoRow("Provinsi", p.provinceName)
        InfoRow("Kabupaten/Kota", p.regencyName)
        InfoRow("Kecamatan", p.districtName)
        InfoRow("Desa/Kelurahan", p.villageName)
        InfoRow("RT/RW", p.rtRw)
        InfoRow("Jalan", p.street)
        InfoRow("Kode pos", p.postalCode)
    }
}

@Composable
private fun OccupationCard(p: MyProfile) {
    SectionCard("Pekerjaan") {
        // A member with no occupation list shows the single occupationName. Otherwise, each entry
        // is labelled by its category, or "Pekerjaan" when the category is blank.
        if (p.occupations.isEmpty()) {
            InfoRow("Pekerjaan", p.occupationName)
        } else {
            p.occupations.forEach { InfoRow(it.category.ifBlank { "Pekerjaan" }, it.name) }
        }
    }
}

@Composable
private fun SocialCard(p: MyProfile, platforms: Map<String, String>) {
    // The context is read during composition because the click lambda below cannot read
    // LocalContext itself.
    val ctx = LocalContext.current
    SectionCard("Media sosial") {
        p.accounts.forEach { a ->
            val key = platforms[a.platformId].orEmpty()
            // The label is built from the key: "instagram" becomes "Instagram", and an empty key
            // becomes "Akun".
            val name = (key.ifBlank { "akun" }).replaceFirstChar { it.uppercase() }
            // The username is shown when present; otherwise the profile URL is shown in its place.
            val handle = a.username.ifBlank { a.profileUrl }
            // Every row is clickable, but a tap opens the platform only when the key is known. A
            // row with an unknown platform does nothing when tapped.
            Column(Modifier.fillMaxWidth().clickable { if (key.isNotBlank()) AppLinks.openPlatform(ctx, key, a.profileUrl) }.padding(vertical = 6.dp)) {
                Text(name, color = primaryDark, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                Text(handle, color = textMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Both dates are formatted only when non-blank. A blank date passes an empty string to InfoRow.
 */
@Composable
private fun StatusCard(p: MyProfile) {
    SectionCard("Status akun") {
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Status", modifier = Modifier.width(140.dp), color = textMuted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(8.dp))
            StatusBadge(StatusTone.label(p.status), StatusTone.tone(p.status))
        }
        InfoRow("Diajukan", p.submittedAt.takeIf { it.isNotBlank() }?.let { Dates.format(it) } ?: "")
        InfoRow("Disetujui", p.approvedAt.takeIf { it.isNotBlank() }?.let { Dates.format(it) } ?: "")
        // The rejection reason appears, as a Bad-tone badge, only when one is recorded.
        if (p.rejectedReason.isNotBlank()) {
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Alasan ditolak", modifier = Modifier.width(140.dp), color = textMuted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.width(8.dp))
                StatusBadge(p.rejectedReason, BadgeTone.Bad)
            }
        }
    }
}

/**
 * Each grant button appears only if vm.canGrant allows that role, and is disabled according to
 * vm.hasRole. The admin button is also disabled when vm.hasRole("super_admin") is true. The remove
 * button depends only on the profile having roles.
 */
@Composable
private fun RoleCard(vm: MemberDetailViewModel, profile: MyProfile, onAction: (RoleAction) -> Unit) {
    SectionCard("Peran staf") {
        Text("Ubah peran anggota ini. Diperlukan kata sandi akun Anda untuk verifikasi ulang.", color = textMuted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        if (vm.canGrant("admin")) {
            Button(
                onClick = { onAction(RoleAction.MAKE_ADMIN) },
                enabled = !vm.hasRole("admin") && !vm.hasRole("super_admin"),
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text("Jadikan admin") }
            Spacer(Modifier.height(8.dp))
        }
        if (vm.canGrant("supervisor")) {
            Button(
                onClick = { onAction(RoleAction.MAKE_SUPERVISOR) },
                enabled = !vm.hasRole("supervisor"),
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text("Jadikan supervisor") }
            Spacer(Modifier.height(8.dp))
        }
        if (profile.roles.isNotEmpty()) {
            OutlinedButton(
                onClick = { onAction(RoleAction.REMOVE_ROLES) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text("Cabut peran staf") }
        }
    }
}

/**
 * Asks for the caller's password before a role change. For the supervisor action, it also offers
 * province checkboxes that set the region scope.
 */
@Composable
private fun RoleActionDialog(
    action: RoleAction,
    provinces: List<Pair<String, String>>,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String, List<String>) -> Unit,
) {
    // Both values are remembered per dialog instance. Since the parent removes the dialog on
    // dismiss or confirm, reopening it starts with an empty password and no provinces ticked.
    var password by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Only the supervisor action shows the province list. For any other action, picked stays
    // empty, so onConfirm receives an empty list.
    val needsScope = action == RoleAction.MAKE_SUPERVISOR

    // This when is used as an expression, so it must cover every RoleAction. A new enum value will
    // not compile until it is given a title here.
    val title = when (action) {
        RoleAction.MAKE_ADMIN -> "Jadikan admin?"
        RoleAction.MAKE_SUPERVISOR -> "Jadikan supervisor?"
        RoleAction.REMOVE_ROLES -> "Cabut peran staf?"
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Masukkan kata sandi akun Anda untuk verifikasi ulang (berlaku 10 menit).", color = textMuted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Kata sandi") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The scope is optional: with no province ticked the supervisor has no region limit.
                if (needsScope) {
                    Spacer(Modifier.height(12.dp))
                    Text("Cakupan wilayah (opsional, kosong berarti tanpa batas)", color = textMuted, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(4.dp))
                    // Each pair is (province id, name). Ticking a province adds its id to the set
                    // and unticking removes it, so duplicates cannot occur.
                    provinces.forEach { (id, name) ->
                        Row(
                            Modifier.fillMaxWidth()
                                .toggleable(value = id in picked, role = Role.Checkbox, onValueChange = { c -> picked = if (c) picked + id else picked - id })
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onCheckedChange is null so the Checkbox does not handle clicks
                            // itself. The row's toggleable is the single tap target and carries
                            // the checkbox semantics.
                            Checkbox(checked = id in picked, onCheckedChange = null)
                            Spacer(Modifier.width(8.dp))
                            Text(name, color = textPrimary, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && password.isNotBlank(),
                onClick = { onConfirm(password, picked.toList()) },
            ) { Text("Konfirmasi") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    )
}
