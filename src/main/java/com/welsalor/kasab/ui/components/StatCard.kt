/*
 * Builds two clickable cards as Compose columns: one shows a large value over a short label, the
 * other a round icon badge over a centred label. Both apply the same modifier chain: size, clip to
 * the theme's large shape, background, border, a button-role click with an accessibility label,
 * then padding. Colours come from the app theme, and the value card lets callers override them.
 */
package com.welsalor.kasab.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.appBackground
import com.welsalor.kasab.ui.theme.border
import com.welsalor.kasab.ui.theme.primary
import com.welsalor.kasab.ui.theme.primaryContainer
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.textPrimary

@Composable
fun StatCard(
    value: String,
    label: String,
    container: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentColor: Color = primary,
    labelColor: Color = textPrimary,
    borderColor: Color? = null,
) {
    // One shape value drives clip, background and border, so all three follow the same rounded
    // outline.
    val shape = MaterialTheme.shapes.large
    // Clipping comes before background and clickable, so the fill and the ripple stay inside the
    // corners. Padding comes last, so the whole card, padding included, responds to taps.
    Column(
        modifier = modifier
            .clip(shape)
            .background(container)
            .then(borderColor?.let { Modifier.border(1.dp, it, shape) } ?: Modifier)
            .clickable(
                onClickLabel = "Buka ${label.replace('\n', ' ')}",
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 13.dp, vertical = 12.dp),
    ) {
        // One line with an ellipsis keeps long values from pushing the label out of the card.
        Text(
            text = value,
            color = contentColor,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The weighted spacer takes any spare height, so the label sits at the bottom when the
        // caller makes the card taller than its content.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = label,
            color = labelColor,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun NavCard(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    outlined: Boolean = false,
) {
    val shape = MaterialTheme.shapes.large
    // The minimum height of 86.dp is set before clipping, so short labels still give cards a
    // common height.
    Column(
        modifier = modifier
            .defaultMinSize(minHeight = 86.dp)
            .clip(shape)
            .background(appBackground)
            .border(1.dp, if (outlined) primaryDark else border, shape)
            .clickable(
                onClickLabel = "Buka $label",
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = Spacing.sm, vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null, so the card is announced by its label text alone.
            Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = primaryDark)
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = label,
            color = textPrimary,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}
