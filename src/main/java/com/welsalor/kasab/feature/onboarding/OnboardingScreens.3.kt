package com.welsalor.kasab.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.BadgeTone
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.ScreenTitle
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

// Status screen: shows a registration under review or one that was rejected,
// with its reason and any error.
@Composable
fun StatusScreen(vm: StatusViewModel, onActive: () -> Unit) {
    val reason by vm.rejectedReason.collectAsState(); val error by vm.error.collectAsState(); val active by vm.active.collectAsState()
    // Keyed on Unit, so start runs once when the screen enters composition and stop runs when it
    // leaves; recomposition never restarts it.
    DisposableEffect(Unit) { vm.start(); onDispose { vm.stop() } }
    // Reruns only when active changes, so onActive fires once per switch to true, not on every
    // recomposition.
    LaunchedEffect(active) { if (active) onActive() }
    // An empty reason means still pending; any non-empty text, even whitespace, switches every
    // styled element below to the rejected state.
    val rejected = reason.isNotEmpty()
    Column(Modifier.fillMaxSize().background(appBackground)) {
        // The back action is hidden and does nothing.
        AppHeader(onBack = {}, showBack = false)
        ScreenTitle("Status", subtitle = "Peninjauan pendaftaran oleh admin")
        // Padding comes after verticalScroll, so it pads the scrolled content and moves with it
        // rather than staying fixed.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Spacing.lg, vertical = Spacing.xl), horizontalAlignment = Alignment.CenterHorizontally) {
            // Status glyph: a tinted circle holds an icon (search while pending,
            // warning when rejected).
            Box(
                Modifier.size(72.dp).clip(CircleShape).background(if (rejected) dangerContainer else primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // No content description, since the badge text below already states the status.
                Icon(
                    if (rejected) Icons.Filled.Warning else Icons.Filled.Search,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = if (rejected) danger else primary,
                )
            }
            Spacer(Modifier.height(Spacing.lg))
            // This title stays the same in both states; only the badge, glyph and reason panel
            // differ.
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
                        Text("Ditolak: $reason", style = MaterialTheme.typography.bodySmall, color = danger)
                    }
                } }
            // Shown independently of the rejection state, so both panels can appear together; an
            // empty string means no error.
            if (error.isNotEmpty()) { Spacer(Modifier.height(Spacing.lg)); ErrorBanner(error) }
        }
    }
}
