/*
 * Declares a log tag that only code in the same source file can use.
 */
package com.welsalor.kasab.feature.auth

import android.content.Context
import android.util.Log
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.BuildConfig
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.core.push.PushRegistrar
import com.welsalor.kasab.core.util.GoogleSignIn
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private const val TAG = "LoginViewModel"

/**
 * Mengorkestrasi sign-in: ID token Google atau email + kata sandi
 *     → Session (selesai) | Challenge (lanjut ke 2FA lewat [verifyCode]).
 */
class LoginViewModel(
    private val api: AuthApi,
    // Selepas masuk sukses, daftarkan device untuk push notifikasi.
    private val pushRegistrar: PushRegistrar,
) : ViewModel() {

    private val _state = MutableStateFlow<LoginUiState>(LoginUiState.Idle)
    val state: StateFlow<LoginUiState> = _state

    // Halaman tujuan setelah login sukses.
    private val _nav = MutableStateFlow<LoginNav>(LoginNav.None)
    val nav: StateFlow<LoginNav> = _nav

    // Challenge 2FA terbaru (untuk verifyCode).
    var lastChallengeId: String = ""
        private set

    // ID token yang sedang menunggu "atur ulang kata sandi" (diisi setelah Google sign-in berhasil).
    private var resetIdToken: String = ""

    /**
     * @param context context yang dibutuhkan Credential Manager.
     */
    fun signIn(context: Context) {
        // Ignores a second tap while a request is running, so only one sign-in coroutine runs from
        // here at a time.
        if (_state.value == LoginUiState.Loading) return
        _state.value = LoginUiState.Loading

        viewModelScope.launch {
            try {
                val (idToken, nonce) = googleIdToken(context)
                // The network call runs on the IO dispatcher; state updates resume on the
                // launching context.
                when (val result = withContext(Dispatchers.IO) { api.loginGoogle(idToken, nonce) }) {
                    is LoginResult.Session -> {
                        _state.value = LoginUiState.Idle
                        // Daftarkan device untuk push notifikasi.
                        pushRegistrar.registerAsync()
                        _nav.value = LoginNav.Home(routeForStatus(result.status))
                    }
                    is LoginResult.Challenge -> {
                        // Kept for verifyCode, which sends this id with the entered code.
                        lastChallengeId = result.challengeId
                        _state.value = LoginUiState.CodeRequired(result.challengeId)
                    }
                }
            } catch (ce: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the coroutine instead of being
                // shown to the user as a login error.
                throw ce
            } catch (e: Exception) {
                _state.value = LoginUiState.Error(friendlyMessage(e))
            }
        }
    }

    /**
     * Terjemahin error login ke pesan Bahasa Indonesia yang ramah.
     */
    private fun friendlyMessage(e: Exception): String {
        // Gabungkan pesan seluruh rantai cause (dipisah spasi) supaya pesan dari
        // exception bersarang ikut diperiksa.
        val chainMsg = generateSequence<Throwable>(e) { it.cause }
            .mapNotNull { it.message }
            .joinToString(" ")
        // Hanya di build debug: catat nama tipe exception (tanpa token/PII).
        if (BuildConfig.DEBUG) {
            // Logs only exception class names, never messages or tokens, and only in debug builds.
            Log.w(
                TAG,
                "google sign-in failed: ${e.javaClass.name}, cause=${e.cause?.javaClass?.name}",
            )
        }
        // Order matters: the setup check reads messages from the whole cause chain, so a wrapped
        // configuration error wins over the exception-type checks below.
        return when {
            // App belum terdaftar di Google Cloud (sertifikat OAuth tidak cocok) — error konfigurasi.
            chainMsg.contains("28444") || chainMsg.contains("not set up correctly") ->
                "Aplikasi belum terdaftar di Google Cloud (error 10). Daftarkan package " +
                    "com.welsalor.kasab + SHA-1 debug di Google Cloud Console."
            // Tidak ada akun Google pada perangkat.
            e is NoCredentialException ->
                "Tidak ada akun Google di HP ini. Tambah akun Google dulu."
            // Pesan dari backend dipakai apa adanya bila tidak kosong.
            e is KasabError ->
                e.message?.takeIf { it.isNotBlank() } ?: "Masuk gagal."
            else -> "Masuk gagal."
        }
    }

    /**
     * Masuk dengan email + kata sandi. Challenge 2FA dilanjutkan lewat [verifyCode].
     */
    fun signInPassword(email: String, password: String) {
        if (_state.value == LoginUiState.Loading) return
        val e = email.trim()
        if (!e.contains("@") || e.length < 5) {
            _state.value = LoginUiState.Error("Masukkan email yang valid.")
            return
        }
        // The password is not trimmed, so spaces count toward the 10-character minimum.
        if (password.length < 10) {
            _state.value = LoginUiState.Error("Kata sandi minimal 10 karakter.")
            return
        }
        _state.value = LoginUiState.Loading
        viewModelScope.launch {
            try {
                // The trimmed email is sent, not the raw input.
                when (val result = withContext(Dispatchers.IO) { api.loginPassword(e, password) }) {
                    is LoginResult.Session -> {
                        _state.value = LoginUiState.Idle
                        pushRegistrar.registerAsync()
                        _nav.value = LoginNav.Home(routeForStatus(result.status))
                    }
                    is LoginResult.Challenge -> {
                        lastChallengeId = result.challengeId
                        _state.value = LoginUiState.CodeRequired(result.challengeId)
                    }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (ex: Exception) {
                _state.value = LoginUiState.Error(friendlyMessage(ex))
            }
        }
    }

    /**
     * "Lupa kata sandi?": Google sign-in membuktikan identitas; ID token ditahan dan layar
     * "Setel kata sandi baru" ditampilkan. [completePasswordReset] yang menyelesaikannya.
     */
    fun startPasswordReset(context: Context) {
        if (_state.value == LoginUiState.Loading) return
        _state.value = LoginUiState.Loading
        viewModelScope.launch {
            try {
                // The nonce is not used for a reset; only the ID token is kept as proof.
                val (idToken, _) = googleIdToken(context)
                resetIdToken = idToken
                _state.value = LoginUiState.ResetPassword
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _state.value = LoginUiState.Error(friendlyMessage(e))
            }
        }
    }

    /** Konfirmasi dari layar "Setel kata sandi baru". Token Google (dari [startPasswordReset]) itu bukti. */
    fun completePasswordReset(newPassword: String) {
        if (_state.value == LoginUiState.Loading) return
        if (newPassword.length < 10) {
            _state.value = LoginUiState.Error("Kata sandi baru minimal 10 karakter.")
            return
        }
        // Read before launching. It is empty if startPasswordReset never succeeded, or if the
        // reset was cancelled or already completed.
        val token = resetIdToken
        if (token.isEmpty()) {
            _state.value = LoginUiState.Error("Sesi Google berakhir. Ulangi atur ulang kata sandi.")
            return
        }
        _state.value = LoginUiState.Loading
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { api.resetPasswordViaGoogle(token, newPassword) }
                // Cleared only after the server accepts the new password. On failure the token is
                // kept, so the user can retry without signing in to Google again.
                resetIdToken = ""
                _state.value = LoginUiState.Info(
                    "Kata sandi diperbarui. Silakan masuk memakai kata sandi baru.",
                )
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _state.value = LoginUiState.Error(friendlyMessage(e))
            }
        }
    }

    /** Batalkan alur reset (kembali ke layar masuk). */
    fun cancelPasswordReset() {
        // Clears the held token so a later completePasswordReset cannot reuse it.
        resetIdToken = ""
        _state.value = LoginUiState.Idle
    }

    /**
     * Minta ID token Google lewat Credential Manager; kembalikan pasangan (ID token, nonce).
     */
    private suspend fun googleIdToken(context: Context): Pair<String, String> =
        GoogleSignIn.idToken(context)

    fun verifyCode(code: String) {
        val trimmed = code.trim()
        // Exactly six digits after trimming: " 123456 " passes, "12345" and "12a456" fail.
        if (trimmed.matches(Regex("\\d{6}")).not()) {
            _state.value = LoginUiState.Error("Masukkan kode 2FA 6 digit.")
            return
        }
        _state.value = LoginUiState.Loading
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // Uses the id from the most recent Challenge result.
                    api.verifyTwoFactor(lastChallengeId, trimmed)
                }
                _state.value = LoginUiState.Idle
                // Masuk sukses via kode 2FA -> daftarkan device untuk push notifikasi.
                pushRegistrar.registerAsync()
                _nav.value = LoginNav.Home(routeForStatus(result.status))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = LoginUiState.Error(friendlyMessage(e))
            }
        }
    }
}
