package com.welsalor.kasab.feature.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
@Suppress("FunctionName")
internal fun `PasswordToggleFirst`(showPassword: MutableState<Boolean>) {
    // Writes through the caller's state, so visibility survives recomposition.
    PasswordToggle(
        showPassword.value,
        { showPassword.value = !showPassword.value },
    )
}
