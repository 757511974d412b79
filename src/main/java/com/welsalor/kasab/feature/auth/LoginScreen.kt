/*
 * Renders the sign-in flow from the view model's state and sends each button press back to it. A
 * local step keeps the last settled state, so the chosen form stays on screen while a request is
 * loading or has failed. The raw state drives the progress bar, the error banner and the info
 * text. The step picks one of three forms: the 2FA code, a new password after the Google reset, or
 * the Google and e-mail sign-in forms for every other state. Every text field and every form
 * button, apart from the eye toggles, is disabled while the state is Loading.
 */
package com.welsalor.kasab.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.welsalor.kasab.ui.components.AppHeader
import com.welsalor.kasab.ui.components.ErrorBanner
import com.welsalor.kasab.ui.components.ScreenTitle
import com.welsalor.kasab.ui.components.SectionCard
import com.welsalor.kasab.ui.components.eyeOff
import com.welsalor.kasab.ui.components.eyeOn
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.screenBackground
import com.welsalor.kasab.ui.theme.success
import com.welsalor.kasab.ui.theme.textMuted

// Sign-in screen: Google, e-mail + password, the 2FA code and the password reset through Google.
@Composable
fun LoginScreen(vm: LoginViewModel) {
    // Each state the view model emits recomposes the screen.
    val state by vm.state.collectAsState()
    // The context goes to the two Google flows, signIn and startPasswordReset.
    val ctx = LocalContext.current
    // The form follows the last state that is neither Loading nor Error, so an error shows above
    // the same form (a wrong 2FA code keeps the code field).
    var step by remember { mutableStateOf<LoginUiState>(LoginUiState.Idle) }
    // The effect is keyed on state, so it runs again after the composition that first sees a new
    // state. An Info state also becomes the step and falls to the sign-in forms.
    LaunchedEffect(state) { if (state !is LoginUiState.Loading && state !is LoginUiState.Error) step = state }
    // Typed values are held with remember. They survive recomposition and switches between forms,
    // so after a wrong password the e-mail and password are still filled in.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // Each password field has its own visibility flag, and both start hidden.
    val showPassword = remember { mutableStateOf(false) }
    val showNewPassword = remember { mutableStateOf(false) }
    // Loading is compared by equality as a single value; it drives the progress bar and the
    // disabled inputs.
    val loading = state == LoginUiState.Loading

    Column(Modifier.fillMaxSize().background(screenBackground)) {
        // The header's profile action is hidden and given an empty callback.
        AppHeader(onProfile = {}, showProfile = false)
        // The subtitle follows the step, not the raw state, so it stays the same while loading or
        // while an error is shown.
        ScreenTitle(
            "Masuk",
            subtitle = when (step) {
                is LoginUiState.CodeRequired -> "Verifikasi dua langkah"
                LoginUiState.ResetPassword -> "Atur ulang kata sandi"
                else -> "Masuk ke akun KASAB.Online"
            },
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // The progress bar sits above the unchanged form. The error and info lines appear only
            // for those exact states, so the next Loading hides them again.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            (state as? LoginUiState.Error)?.let { ErrorBanner(it.message) }
            (state as? LoginUiState.Info)?.let { Text(it.message, color = success, style = MaterialTheme.typography.bodyMedium) }
            // CodeRequired is matched by type and ResetPassword by value. Idle, Info and any other
            // settled state show the sign-in forms.
            when (step) {
                is LoginUiState.CodeRequired -> SectionCard("Kode verifikasi") {
                    Text("Masukkan kode 6 digit dari aplikasi autentikator.", color = textMuted, style = MaterialTheme.typography.bodySmall)
                    // The NumberPassword keyboard offers digits and masks the code as it is typed.
                    OutlinedTextField(
                        code,
                        { code = it },
                        Modifier.fillMaxWidth(),
                        enabled = !loading,
                        label = { Text("Kode 2FA") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(Spacing.sm))
                    // The code goes to verifyCode as typed; this screen does no trimming or length
                    // check.
                    Button(onClick = { vm.verifyCode(code) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("Verifikasi") }
                }
                LoginUiState.ResetPassword -> SectionCard("Kata sandi baru") {
                    OutlinedTextField(
                        newPassword,
                        { newPassword = it },
                        Modifier.fillMaxWidth(),
                        enabled = !loading,
                        label = { Text("Kata sandi baru") },
                        visualTransformation = if (showNewPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = { NewPasswordToggle(showNewPassword) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(Spacing.sm))
                    // There is no confirmation field; the single entry goes to
                    // completePasswordReset as typed.
                    Button(onClick = { vm.completePasswordReset(newPassword) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("Simpan kata sandi") }
                    // Cancel only calls the view model; the form changes once the state it emits
                    // next becomes the step.
                    TextButton(onClick = vm::cancelPasswordReset, enabled = !loading) { Text("Batal") }
                }
                else -> {
                    SectionCard("Masuk dengan Google") {
                        OutlinedButton(onClick = { vm.signIn(ctx) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("Masuk dengan Google") }
                    }
                    SectionCard("Masuk dengan email") {
                        OutlinedTextField(
                            email,
                            { email = it },
                            Modifier.fillMaxWidth(),
                            enabled = !loading,
                            label = { Text("Email") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            singleLine = true,
                        )
                        OutlinedTextField(
                            password,
                            { password = it },
                            Modifier.fillMaxWidth(),
                            enabled = !loading,
                            label = { Text("Kata sandi") },
                            visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                            trailingIcon = { LoginPasswordToggle(showPassword) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true,
                        )
                        Spacer(Modifier.height(Spacing.sm))
                        // E-mail and password are sent untrimmed, and the screen does no checking
                        // of its own.
                        Button(onClick = { vm.signInPassword(email, password) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("Masuk") }
                        // The new-password form appears only once the view model emits
                        // ResetPassword.
                        TextButton(onClick = { vm.startPasswordReset(ctx) }, enabled = !loading) { Text("Lupa kata sandi?") }
                    }
                }
            }
        }
    }
}

// Eye button of a password field: a crossed-out eye while the password is visible.
@Composable
private fun PasswordToggle(visible: Boolean, onToggle: () -> Unit) {
    // The content description names what a tap will do: hide while the password is visible, show
    // while it is hidden.
    IconButton(onClick = onToggle) {
        Icon(if (visible) eyeOff else eyeOn, if (visible) "Sembunyikan kata sandi" else "Tampilkan kata sandi", tint = textMuted)
    }
}

/**
 * Used by the e-mail form's password field with showPassword.
 */
@Composable
@Suppress("FunctionName")
internal fun LoginPasswordToggle(showPassword: MutableState<Boolean>) {
    // Writes through the caller's state, so visibility survives recomposition.
    PasswordToggle(
        showPassword.value,
        { showPassword.value = !showPassword.value },
    )
}

/**
 * Used by the reset form with showNewPassword, so revealing the new password leaves the sign-in
 * password masked.
 */
@Composable
@Suppress("FunctionName")
internal fun NewPasswordToggle(showPassword: MutableState<Boolean>) {
    // Flips the shared state; each caller keeps its own visibility flag.
    PasswordToggle(
        showPassword.value,
        { showPassword.value = !showPassword.value },
    )
}
