/*
 * Compose pieces for a dashboard screen: a warning banner with an action button, a card showing
 * three job counts, a tappable metric tile with an optional gold highlight, and a placeholder
 * tile. None of them keeps state. Each draws from theme colors, and the first three pass taps to
 * callbacks supplied by the caller. They share one modifier order: caller modifier, then size,
 * then clip, background and border on the same shape, then clickable where present, and padding
 * last. With this order the fill and ripple follow the rounded shape, and the padding insets only
 * the content. JobSummaryCard builds each count column with the private JobCount.
 */
package com.welsalor.kasab.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalor.kasab.core.util.Formats
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.appBackground
import com.welsalor.kasab.ui.theme.border
import com.welsalor.kasab.ui.theme.gold
import com.welsalor.kasab.ui.theme.goldBorder
import com.welsalor.kasab.ui.theme.goldSoft
import com.welsalor.kasab.ui.theme.primaryContainer
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.surfaceVariant
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary
import com.welsalor.kasab.ui.theme.warning
import com.welsalor.kasab.ui.theme.warningBorder
import com.welsalor.kasab.ui.theme.warningContainer
import com.welsalor.kasab.ui.theme.warningText

/**
 * Only the button calls onOpen. The banner row itself has no click handling, so taps elsewhere on
 * it do nothing.
 */
@Composable
fun SosmedNotice(
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding is applied after border, so the 1dp outline sits on the outer edge and the uneven
    // insets (11dp start, 8dp end) only move the content inward.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(warningContainer)
            .border(1.dp, warningBorder, MaterialTheme.shapes.large)
            .padding(start = 11.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is a 26dp rounded badge behind a 16dp icon. With contentDescription null,
        // accessibility services skip the icon and read the two text lines instead.
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(appBackground),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                tint = warning,
                modifier = Modifier.size(16.dp),
            )
        }
        Spacer(Modifier.width(9.dp))
        // Weight 1f gives this column whatever width is left after the badge, spacers and button
        // are measured. Long text therefore shrinks here instead of pushing the button off the
        // row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Lengkapi akun sosmed",
                color = warning,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // Only this line ellipsizes. The title above also has maxLines 1, but without an
            // overflow setting it is clipped.
            Text(
                text = "Beberapa akun belum terisi.",
                color = warningText,
                fontSize = 11.sp,
                lineHeight = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(Spacing.sm))
        // The fixed 44dp height sets the button's tap target, independent of its 12sp label.
        Button(
            onClick = onOpen,
            modifier = Modifier.height(44.dp),
            shape = RoundedCornerShape(10.dp),
            contentPadding = PaddingValues(horizontal = 12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = primaryDark,
                contentColor = Color.White,
            ),
        ) {
            Text(text = "Buka Sosmed", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The whole card is one button that calls onClick. The three counts cannot be tapped on their own.
 * The counts are shown as given, so zero or negative values are not special-cased here.
 */
@Composable
fun JobSummaryCard(
    available: Int,
    pending: Int,
    done: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clickable sits after clip and before padding. The ripple stays inside the rounded shape, and
    // the touch area includes the padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(appBackground)
            .border(1.dp, border, MaterialTheme.shapes.large)
            .clickable(onClickLabel = "Buka job", role = Role.Button, onClick = onClick)
            .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 13.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.List,
                    contentDescription = null,
                    tint = primaryDark,
                    modifier = Modifier.size(15.dp),
                )
            }
            Spacer(Modifier.width(Spacing.sm))
            Text(
                text = "Job",
                color = textPrimary,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        Spacer(Modifier.height(9.dp))
        // IntrinsicSize.Min sets the row to the tallest count column's minimum height. That gives
        // fillMaxHeight in each JobCount a finite value, so every divider spans the full row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top,
        ) {
            // The equal weights split the width into thirds. Only the second and third columns
            // draw a divider, giving two lines, each between neighbouring counts.
            JobCount("Tersedia", available, Modifier.weight(1f))
            JobCount("Pending", pending, Modifier.weight(1f), divider = true)
            JobCount("Selesai", done, Modifier.weight(1f), divider = true)
        }
    }
}

/**
 * JobCount draws one count column: a large number over a small label, with an optional vertical
 * line on its left edge.
 */
@Composable
private fun JobCount(
    label: String,
    value: Int,
    modifier: Modifier,
    divider: Boolean = false,
) {
    Row(modifier = modifier.fillMaxHeight(), verticalAlignment = Alignment.Top) {
        // Padding comes before background, so the 1dp line is inset 2dp at each end. For example,
        // a 40dp-tall row gets a 36dp line.
        if (divider) Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .padding(vertical = 2.dp)
                .background(border),
        )
        // The 11dp start gap exists only when a divider is drawn. The first column therefore lines
        // up with the card's content edge.
        Column(modifier = Modifier.padding(start = if (divider) 11.dp else 0.dp)) {
            // Formats.count turns the value into text. Anything too wide for a third of the card
            // is cut to one line with an ellipsis.
            Text(
                text = Formats.count(value),
                color = primaryDark,
                fontSize = 22.sp,
                lineHeight = 25.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = label,
                color = textMuted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * The value arrives already formatted as a string. When highlight is true, the background and
 * border switch to gold variants and a ring is added. The accessibility click label is built from
 * the label, for example "Buka Saldo".
 */
@Composable
fun DashboardMetric(
    value: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    highlight: Boolean = false,
) {
    // defaultMinSize sets only a floor of 96dp. A caller can make the tile taller, but not
    // shorter, through the modifier.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 96.dp)
            .clip(MaterialTheme.shapes.large)
            .background(if (highlight) goldSoft else appBackground)
            .border(1.dp, if (highlight) goldBorder else border, MaterialTheme.shapes.large)
            .clickable(onClickLabel = "Buka $label", role = Role.Button, onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // fillMaxSize with SpaceBetween pins the label to the top and the value to the bottom. In
        // a 96dp tile, after 12dp padding above and below, the two lines share 72dp of height.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = label,
                color = textMuted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                text = value,
                color = textPrimary,
                fontSize = 24.sp,
                lineHeight = 28.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The ring is drawn last in the Box, so it sits over the label's top-end corner inside the
        // padded area. A 10dp circle with a 2dp border leaves a hollow 6dp center.
        if (highlight) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(10.dp)
                    .border(2.dp, gold, CircleShape),
            )
        }
    }
}

/**
 * This tile has no click handling and no parameters other than the modifier. fillMaxSize makes it
 * grow to the space its parent allows, with a minimum height of 86dp.
 */
@Composable
fun ComingSoonCard(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 86.dp)
            .fillMaxSize()
            .clip(MaterialTheme.shapes.large)
            .background(surfaceVariant)
            .border(1.dp, border, MaterialTheme.shapes.large)
            .padding(Spacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        // Up to two centered lines are allowed, so a narrow tile can wrap the label rather than
        // cut it off after the first line.
        Text(
            text = "Segera hadir",
            color = textMuted,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}
