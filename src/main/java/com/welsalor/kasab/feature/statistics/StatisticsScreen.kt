/*
 * Renders member statistics from the view model's state flow. It loads on entry, then shows a
 * loading indicator, an empty notice, or a total card followed by five breakdown sections. Each
 * breakdown becomes a list of StatRowData carrying the MemberFilterArgs that onOpenMember receives
 * when its row is tapped. StatSection scales every bar against the largest count in its own
 * section. The region section picks its list from the saved regionLevel and also writes that level
 * into the filter args.
 */
package com.welsalor.kasab.feature.statistics

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.welsalor.kasab.core.util.Dates
import com.welsalor.kasab.feature.member.MemberFilterArgs
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.EmptyState
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.HeaderAction
import com.welsalor.kasab.ui.components.LoadingState
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.theme.AppBackground
import com.welsalor.kasab.ui.theme.Border
import com.welsalor.kasab.ui.theme.PrimaryDark
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.SurfaceVariant
import com.welsalor.kasab.ui.theme.TextMuted
import com.welsalor.kasab.ui.theme.TextPrimary

/**
 * Statistics: member total plus gender, age, social media, occupation and region breakdowns,
 * with level chips for regions. Each row is tappable → open Members with that filter. The header
 * offers a manual refresh.
 */
@Composable
fun StatisticsScreen(
    vm: StatisticsViewModel,
    onBack: () -> Unit,
    onProfile: () -> Unit,
    onOpenMember: (MemberFilterArgs) -> Unit,
) {
    // Every branch below reads state.loading, state.error, state.stats and state.updatedAt, so any
    // new state the view model publishes recomposes the whole screen.
    val state by vm.state.collectAsState()
    // Holds the region level, from 1 to 4, and starts at 1 (Provinsi). rememberSaveable keeps the
    // choice when the activity is recreated. Only the LevelChips callback in the region section
    // writes it.
    var regionLevel by rememberSaveable { mutableIntStateOf(1) }

    // Load once when the screen enters composition; the Unit key keeps it from re-running on recomposition.
    LaunchedEffect(Unit) { vm.load() }

    Column(Modifier.fillMaxSize().background(AppBackground)) {
        AppHeader(
            onProfile = onProfile,
            onBack = onBack,
            actions = listOf(HeaderAction(Icons.Filled.Refresh, "Muat ulang", vm::refresh)),
        )
        ScreenTitle(title = "Statistik", subtitle = "Sebaran anggota terdaftar")
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.lg, vertical = 14.dp),
        ) {
            // The banner sits outside the when block. It therefore shows together with
            // LoadingState during a retry. Once loading ends with an error still set, no when
            // branch matches, so the banner is the only content.
            if (state.error.isNotEmpty()) {
                ErrorBanner(state.error, onRetry = { vm.load() })
                Spacer(Modifier.height(Spacing.md))
            }
            when {
                state.loading -> LoadingState()
                // With no error, a total of zero or less counts as empty. In that case every
                // breakdown is skipped, even if some lists hold entries.
                state.error.isEmpty() && state.stats.total <= 0 ->
                    EmptyState(
                        title = "Belum ada anggota terdaftar.",
                        message = "Statistik muncul setelah anggota melengkapi profil.",
                    )
                state.error.isEmpty() -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.large,
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        border = BorderStroke(1.dp, Border),
                    ) {
                        Column(Modifier.padding(15.dp)) {
                            Text(
                                "Jumlah anggota terdaftar",
                                style = MaterialTheme.typography.labelMedium,
                                color = TextMuted,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                state.stats.total.toString(),
                                style = MaterialTheme.typography.displaySmall,
                                color = TextPrimary,
                                fontWeight = FontWeight.ExtraBold,
                            )
                            Text(
                                "Semua anggota yang sudah lengkapi profil.",
                                style = MaterialTheme.typography.labelSmall,
                                color = TextMuted,
                            )
                        }
                    }
                    Text(
                        "Ketuk baris untuk membuka anggota dengan filter yang cocok di layar Anggota.",
                        style = MaterialTheme.typography.labelSmall,
                        color = TextMuted,
                        modifier = Modifier.padding(top = 8.dp),
                    )

                    StatSection(
                        title = "Gender",
                        data = state.stats.genders.map {
                            // rawGender turns the shown label back into the short code used by the
                            // filter. For example, "Laki-laki" becomes gender "L".
                            StatRowData(it.gender, it.count, MemberFilterArgs(gender = rawGender(it.gender)))
                        },
                        updatedAt = state.updatedAt,
                        footnote = null,
                        onRow = onOpenMember,
                    )
                    StatSection(
                        title = "Umur",
                        data = state.stats.ages.map { StatRowData(ageLabel(it), it.count, ageArgs(it)) },
                        updatedAt = null,
                        footnote = "Dihitung dari tanggal lahir. Rentang terbuka tanpa batas atas.",
                        onRow = onOpenMember,
                    )
                    StatSection(
                        title = "Sosmed",
                        data = state.stats.platforms.map {
                            StatRowData(it.name, it.count, MemberFilterArgs(platformId = it.id))
                        },
                        updatedAt = null,
                        footnote = "Satu anggota bisa mengisi beberapa sosmed.",
                        onRow = onOpenMember,
                    )
                    StatSection(
                        title = "Pekerjaan",
                        data = state.stats.occupations.map {
                            StatRowData(it.name, it.count, MemberFilterArgs(occupationId = it.subId))
                        },
                        updatedAt = null,
                        footnote = "Jumlah bisa melebihi total karena satu anggota bisa punya beberapa pekerjaan.",
                        onRow = onOpenMember,
                    )
                    StatSection(
                        title = "Wilayah",
                        data = regionsFor(state.stats, regionLevel).map {
                            // The level goes in alongside the id and name, so the opened filter
                            // records which level list the region came from.
                            StatRowData(it.name, it.count, MemberFilterArgs(regionId = it.id, regionLevel = regionLevel, regionName = it.name))
                        },
                        updatedAt = null,
                        footnote = "Chip tingkat mengganti daftar wilayah.",
                        onRow = onOpenMember,
                        header = { LevelChips(regionLevel) { regionLevel = it } },
                    )
                }
            }
        }
    }
}

@Composable
private fun StatSection(
    title: String,
    data: List<StatRowData>,
    updatedAt: Long?,
    footnote: String?,
    onRow: (MemberFilterArgs) -> Unit,
    header: (@Composable () -> Unit)? = null,
) {
    // The heading and optional header are drawn before the empty check. The region chips therefore
    // stay visible and tappable when the chosen level has no rows.
    SectionHead(title, updatedAt)
    header?.invoke()
    // An empty section returns early, so its footnote is not shown.
    if (data.isEmpty()) {
        EmptyState(title = "Belum ada data $title.", message = null)
        return
    }
    // coerceAtLeast(1) keeps the division below from dividing by zero when every count is 0. For
    // example, counts 4, 8 and 2 give max 8, while all zeros give max 1.
    val max = data.maxOf { it.count }.coerceAtLeast(1)
    Column(Modifier.fillMaxWidth()) {
        for (row in data) {
            // Scales the bar relative to the section's largest row, not to the member total. With
            // max 8, a count of 4 gives fraction 0.5 and the largest row gives 1.0.
            val fraction = row.count.toFloat() / max
            StatBarRow(row.label, row.count, fraction) { onRow(row.args) }
        }
    }
    if (footnote != null) {
        Text(
            footnote,
            style = MaterialTheme.typography.labelSmall,
            color = TextMuted,
            modifier = Modifier.padding(top = 5.dp),
        )
    }
}

@Composable
private fun SectionHead(title: String, updatedAt: Long?) {
    Row(
        Modifier.fillMaxWidth().padding(top = 13.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleSmall,
            color = TextPrimary,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // The time is shown only for a positive timestamp, so both null and 0 hide it.
        if (updatedAt != null && updatedAt > 0) {
            Text(
                "Diperbarui ${Dates.timeOnly(updatedAt)}",
                style = MaterialTheme.typography.labelSmall,
                color = TextMuted,
            )
        }
    }
}

@Composable
private fun LevelChips(selected: Int, onPick: (Int) -> Unit) {
    // The level numbers are the same values regionsFor switches on and that the region rows put
    // into MemberFilterArgs.regionLevel.
    val levels = listOf(1 to "Provinsi", 2 to "Kab/Kota", 3 to "Kecamatan", 4 to "Desa")
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for ((level, name) in levels) {
            // A chip is highlighted when its level equals selected. Tapping it reports that level
            // through onPick.
            LevelChip(name, level == selected) { onPick(level) }
        }
    }
}

@Composable
private fun LevelChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onPrimary,
        modifier = Modifier
            .background(if (selected) PrimaryDark else SurfaceVariant, MaterialTheme.shapes.small)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
    )
}

@Composable
private fun StatBarRow(label: String, value: Int, fraction: Float, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = TextPrimary,
            modifier = Modifier.weight(1.2f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Box(
            Modifier.weight(0.8f).height(6.dp)
                .background(SurfaceVariant, MaterialTheme.shapes.small),
        ) {
            Box(
                Modifier.fillMaxWidth(fraction.coerceIn(0.02f, 1f)).height(6.dp)
                    .background(PrimaryDark, MaterialTheme.shapes.small),
            )
        }
        Text(
            value.toString(),
            style = MaterialTheme.typography.titleSmall,
            color = TextPrimary,
            fontWeight = FontWeight.Bold,
        )
        // The arrow is decorative (contentDescription null). The whole row, not the icon, handles
        // the tap.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = TextMuted)
    }
}

/**
 * Reverses the gender labels the statistics carry into the short codes MemberFilterArgs.gender
 * takes. Any other label maps to an empty string.
 */
private fun rawGender(label: String): String = when (label) {
    "Laki-laki" -> "L"
    "Perempuan" -> "P"
    else -> ""
}

/**
 * A bracket with an upper bound reads "from-to". An open bracket, such as from 60 with to null,
 * reads "60 tahun ke atas".
 */
private fun ageLabel(age: StatAge): String =
    if (age.to != null) "${age.from}-${age.to}" else "${age.from} tahun ke atas"

/**
 * An open bracket passes ageTo as -1. For example, from 60 with no upper bound gives ageFrom 60
 * and ageTo -1.
 */
private fun ageArgs(age: StatAge): MemberFilterArgs =
    MemberFilterArgs(ageFrom = age.from, ageTo = age.to ?: -1)

/**
 * Levels 2 to 4 pick their own lists. Level 1 and any other value fall through to regions1.
 */
private fun regionsFor(stats: MemberStatistics, level: Int): List<StatRegion> = when (level) {
    2 -> stats.regions2
    3 -> stats.regions3
    4 -> stats.regions4
    else -> stats.regions1
}
