/*
 * Provides two layout blocks for detail screens. SectionCard frames a titled group on the app
 * background colour with a 1dp border, and stacks the caller's content under a SectionLabel
 * heading. InfoRow lines up a muted label and its value on one row. Its fixed label width keeps
 * values aligned across rows.
 */
package com.welsalor.kasab.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.appBackground
import com.welsalor.kasab.ui.theme.border
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary

/** Bordered card with a [SectionLabel] heading; [content] is laid out in a column below it. */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Uses the large shape from the theme and the app background colour, so the card is set apart
    // by its border rather than by a fill.
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = appBackground,
        border = BorderStroke(1.dp, border),
    ) {
        // The inner padding applies to the heading and the content alike.
        Column(Modifier.padding(Spacing.lg)) {
            SectionLabel(title)
            Spacer(Modifier.height(Spacing.sm))
            // content runs in ColumnScope, so its children stack vertically and can use column
            // modifiers such as weight.
            content()
        }
    }
}

/** Label and value on one row: a 140dp muted label column, then the value. */
@Composable
fun InfoRow(label: String, value: String) {
    // The 3dp vertical padding spaces consecutive rows without any divider.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 140dp width keeps values aligned across rows. A longer label wraps inside that
        // width instead of pushing the value right.
        Text(label, modifier = Modifier.width(140.dp), color = textMuted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.width(8.dp))
        Text(value, color = textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}
