package com.welsalor.kasab.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Capitalised names some screens import; each but [SurfaceVariant] is the same colour as its
 * lower-case name in Color.kt. They live in their own file because `Primary` and `primary` in one
 * file would compile to the same JVM getter.
 */
val AppBackground = appBackground
val Border = border
val Danger = danger
val Primary = primary
val PrimaryContainer = primaryContainer
val PrimaryDark = primaryDark
/**
 * A mid grey-green: white chip labels on it, and dark, green and red text on the card that uses it,
 * all stay readable, and the bar track stays visible behind its [PrimaryDark] fill.
 */
val SurfaceVariant = Color(0xFFA6AEA6)
val TextMuted = textMuted
val TextPrimary = textPrimary
val Warning = warning
val WarningContainer = warningContainer
