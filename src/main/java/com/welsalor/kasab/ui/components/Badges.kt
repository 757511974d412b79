/*
 * Draws small rounded text labels in Compose. StatusBadge, RoleBadge and StaffBadge each pick a
 * BadgeColors pair and hand it to the private Badge, which clips, fills, optionally outlines and
 * pads a Text. StatusBadge looks its pair up in the Tones map by tone, while the other two build
 * theirs inline. NewBadge draws its own label without Badge, with smaller corners and type.
 */
package com.welsalor.kasab.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalor.kasab.ui.theme.danger
import com.welsalor.kasab.ui.theme.dangerContainer
import com.welsalor.kasab.ui.theme.goldBorder
import com.welsalor.kasab.ui.theme.goldSoft
import com.welsalor.kasab.ui.theme.primaryContainer
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.success
import com.welsalor.kasab.ui.theme.successContainer
import com.welsalor.kasab.ui.theme.surfaceVariant
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary
import com.welsalor.kasab.ui.theme.warning
import com.welsalor.kasab.ui.theme.warningContainer

@Composable
fun StatusBadge(text: String, tone: BadgeTone, modifier: Modifier = Modifier) {
    // getValue throws NoSuchElementException for a tone that has no entry in Tones, so any tone
    // passed here needs a pair there.
    Badge(
        text = text,
        colors = Tones.getValue(tone),
        modifier = modifier,
    )
}

@Composable
fun RoleBadge(text: String, modifier: Modifier = Modifier) {
    // Fixed theme pair with no tone choice: primary text on the primary container.
    Badge(
        text = text,
        colors = BadgeColors(
            text = textPrimary,
            container = primaryContainer,
        ),
        modifier = modifier,
    )
}

@Composable
fun StaffBadge(
    modifier: Modifier = Modifier,
    text: String = "Area Staf",
    outline: Boolean = false,
) {
    // Built as one value so its container can serve as the fill when outline is false, while white
    // text is kept in both forms.
    val staffBadgeColors = BadgeColors(
        text = Color.White,
        container = primaryDark,
    )
    // Outlined variant: transparent fill with a translucent white border.
    Badge(
        text = text,
        colors = staffBadgeColors,
        modifier = modifier,
        container = if (outline) Color.Transparent else staffBadgeColors.container,
        border = if (outline) Color.White.copy(alpha = .55f) else null,
    )
}

@Composable
fun NewBadge(modifier: Modifier = Modifier) {
    // Clip, fill and border come before padding, so they cover the 6 by 2 dp gap as well as the
    // text.
    Text(
        text = "Baru",
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(goldSoft)
            .border(1.dp, goldBorder, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = textPrimary,
        fontSize = 10.sp,
        fontWeight = FontWeight.ExtraBold,
        lineHeight = 12.sp,
    )
}

/**
 * container defaults to colors.container, but a caller may replace only the fill, as StaffBadge
 * does with Transparent, while text colour still comes from colors.
 */
@Composable
private fun Badge(
    text: String,
    colors: BadgeColors,
    modifier: Modifier = Modifier,
    container: Color = colors.container,
    border: Color? = null,
) {
    // Clipping first makes the fill and any border follow the same 8 dp rounded shape, and padding
    // last keeps the 10 by 4 dp gap inside them.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(container, RoundedCornerShape(8.dp))
            .then(
                when (border) {
                    // An empty Modifier leaves the chain unchanged when there is no border, and in
                    // the else branch smart casting lets border be used as non-null.
                    null -> Modifier
                    else -> Modifier.border(
                        width = 1.dp,
                        color = border,
                        shape = RoundedCornerShape(8.dp),
                    )
                },
            )
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelMedium,
        color = colors.text,
    )
}

/**
 * Text colour and fill colour for one badge.
 */
private data class BadgeColors(
    val text: Color,
    val container: Color,
)

/**
 * Maps each of the four listed tones to its text and fill colours once, at file level.
 */
private val Tones = mapOf(
    BadgeTone.Ok to BadgeColors(
        text = success,
        container = successContainer,
    ),
    BadgeTone.Warn to BadgeColors(
        text = warning,
        container = warningContainer,
    ),
    BadgeTone.Bad to BadgeColors(
        text = danger,
        container = dangerContainer,
    ),
    BadgeTone.Neutral to BadgeColors(
        text = textMuted,
        container = surfaceVariant,
    ),
)
