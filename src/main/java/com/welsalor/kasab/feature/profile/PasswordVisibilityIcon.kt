package com.welsalor.kasab.feature.profile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welsalor.kasab.ui.components.eyeOff
import com.welsalor.kasab.ui.components.eyeOn
import com.welsalor.kasab.ui.theme.textMuted

/**
 * Shows the action a tap would take: a crossed-out eye while the password is visible.
 */
@Composable
private fun PasswordVisibilityIcon(visible: MutableState<Boolean>) {
    Icon(
        if (visible.value) eyeOff else eyeOn,
        if (visible.value) "Sembunyikan kata sandi" else "Tampilkan kata sandi",
        tint = textMuted,
    )
}
