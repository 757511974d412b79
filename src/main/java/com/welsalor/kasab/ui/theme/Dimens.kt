/*
 * Fixed dp values shared by layouts: a spacing scale from xs to xl, and a few component heights.
 */
package com.welsalor.kasab.ui.theme

import androidx.compose.ui.unit.dp

object Spacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
}

object Sizes {
    val headerHeight = 56.dp
    val statCardHeight = 92.dp
    /** Minimum touch target (Material guideline). */
    val touchTarget = 48.dp
}
