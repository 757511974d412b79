/*
 * Renders a heading label in the labelLarge typography with the textPrimary colour, passing the
 * caller's modifier straight to the Text.
 */
package com.welsalor.kasab.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.welsalor.kasab.ui.theme.textPrimary

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = textPrimary,
        style = MaterialTheme.typography.labelLarge
    )
}
