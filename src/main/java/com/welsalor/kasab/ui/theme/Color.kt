/*
 * Holds the app's colours as top-level Compose values. Theme.kt maps most of them into the
 * Material colour scheme, and components such as the state views and the image placeholder import
 * them directly.
 */
package com.welsalor.kasab.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The app's palette. Green primary; the status bar in res/values/themes.xml uses [primaryDark].
 */
val primary = Color(0xFF2E7D32)
val primaryDark = Color(0xFF1B5E20)
val primaryContainer = Color(0xFFE8F5E9)

val appBackground = Color(0xFFFFFFFF)
val screenBackground = Color(0xFFF4F6F4)
val surfaceVariant = Color(0xFFF0F3F0)
val border = Color(0xFFDCE3DC)

val textPrimary = Color(0xFF1B1F1B)
val textSecondary = Color(0xFF4A524A)
val textMuted = Color(0xFF6B746B)

/**
 * This is the same value as primary, so success accents match the brand green, but changing one
 * does not change the other.
 */
val success = Color(0xFF2E7D32)
val successContainer = Color(0xFFE3F2E4)
val warning = Color(0xFFB26A00)
val warningText = Color(0xFF8A5300)
val warningBorder = Color(0xFFF0C878)
val warningContainer = Color(0xFFFFF4E0)
val danger = Color(0xFFC62828)
val dangerContainer = Color(0xFFFDECEA)

val gold = Color(0xFFC9A227)
val goldBorder = Color(0xFFE6C65C)
val goldSoft = Color(0xFFFFF6D6)
