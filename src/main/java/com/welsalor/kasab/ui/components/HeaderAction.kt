/*
 * Bundles an icon vector, a text label and a no-argument click callback.
 */
package com.welsalor.kasab.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class HeaderAction(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
)
