/*
 * Login outcome: a session with its profile status, or a pending 2FA challenge.
 */
package com.welsalor.kasab.feature.auth

/** Hasil login/verifikasi 2FA. */
sealed interface LoginResult {
    data class Session(val userId: String, val status: String) : LoginResult
    data class Challenge(val challengeId: String) : LoginResult
}
