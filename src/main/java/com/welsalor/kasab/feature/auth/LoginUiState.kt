/*
 * Enumerates login screen states; the objects carry no data, while the classes carry a challenge
 * id or a message.
 */
package com.welsalor.kasab.feature.auth

sealed interface LoginUiState {
    data object Idle : LoginUiState
    data object Loading : LoginUiState
    data class CodeRequired(val challengeId: String) : LoginUiState
    data object ResetPassword : LoginUiState
    data class Error(val message: String) : LoginUiState
    data class Info(val message: String) : LoginUiState
}
