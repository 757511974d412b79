package com.welsalor.kasab.ui.theme

/**
 * Capitalised names some screens import; each is the same colour as its lower-case name in
 * Color.kt. They live in their own file because `Primary` and `primary` in one file would compile
 * to the same JVM getter.
 */
val AppBackground = appBackground
val Border = border
val Danger = danger
val Primary = primary
val PrimaryContainer = primaryContainer
val PrimaryDark = primaryDark
val SurfaceVariant = surfaceVariant
val TextMuted = textMuted
val TextPrimary = textPrimary
val Warning = warning
val WarningContainer = warningContainer
