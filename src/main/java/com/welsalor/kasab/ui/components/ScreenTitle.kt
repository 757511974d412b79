/*
 * Draws a full-width header bar on the primaryDark background with a white title, an optional
 * smaller subtitle and, when staff is true, a staff badge at the right edge. The text column takes
 * all width the badge leaves via weight, so long text ellipsizes instead of pushing the badge out.
 */
package com.welsalor.kasab.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.primaryDark

@Composable
fun ScreenTitle(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    staff: Boolean = false
) {
    // The caller's modifier comes first in the chain, so any size or padding it adds sits outside
    // the dark background and inner padding.
    Row(
        modifier
            .fillMaxWidth()
            .background(primaryDark)
            .padding(horizontal = Spacing.lg, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                title,
                color = Color.White,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.headlineSmall
            )
            // Null, empty or whitespace-only subtitles are skipped, keeping the bar one line tall;
            // the check also lets subtitle pass as non-null.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = 0.94f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The spacer only appears with the badge, so otherwise the column reaches the right
        // padding.
        if (staff) {
            Spacer(Modifier.width(Spacing.md))
            StaffBadge(Modifier.padding(top = 2.dp), outline = true)
        }
    }
}
