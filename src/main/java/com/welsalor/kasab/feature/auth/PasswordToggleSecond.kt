package com.welsalor.kasab.feature.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
@Suppress("FunctionName")
internal fun `PasswordToggleSecond`(showPassword: MutableState<Boolean>) {
    // Flips the shared state; each caller keeps its own visibility flag.
    PasswordToggle(
        showPassword.value,
        { showPassword.value = !showPassword.value },
    )
}
