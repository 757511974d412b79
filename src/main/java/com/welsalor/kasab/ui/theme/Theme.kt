/*
 * Builds one light Material 3 colour scheme from the palette values and wraps content in it, so
 * Material components pick up the app's colours without passing them in.
 */
package com.welsalor.kasab.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any slot not listed keeps lightColorScheme's default. Both onPrimaryContainer and secondary
 * reuse primaryDark. surfaceVariant here is Color.kt's light value, not the darker capitalised
 * SurfaceVariant.
 */
private val KasabColors = lightColorScheme(
    primary = primary,
    onPrimary = Color.White,
    primaryContainer = primaryContainer,
    onPrimaryContainer = primaryDark,
    secondary = primaryDark,
    background = appBackground,
    onBackground = textPrimary,
    surface = appBackground,
    onSurface = textPrimary,
    surfaceVariant = surfaceVariant,
    onSurfaceVariant = textMuted,
    outline = border,
    error = danger,
    errorContainer = dangerContainer,
)

/** Light Material 3 theme with the app's green palette. */
@Composable
fun KasabTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = KasabColors, content = content)
}
