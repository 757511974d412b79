/*
 * Backs the profile screen: it loads the member profile and platform names into state, copies the
 * profile into an editable form, and saves edits along with an optional password set or change.
 * Each piece of UI state lives in its own StateFlow. The edit, password, saving, saveMsg and
 * saveError flows are shared between the form helpers and save. The init block starts both the
 * profile load and the password-status load, while save does nothing until the edit form exists.
 * After a successful profile save, load runs again and applyPassword follows, so the password step
 * only runs once the profile is stored.
 */
package com.welsalor.kasab.feature.profile

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.location.RegionRepository
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.core.util.GoogleSignIn
import com.welsalor.kasab.feature.auth.AuthApi
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.feature.onboarding.MyProfile
import com.welsalor.kasab.feature.onboarding.OccCategory
import com.welsalor.kasab.feature.onboarding.ProfileInput
import com.welsalor.kasab.feature.onboarding.RegionNode
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Returns the message of a KasabError when it is non-blank; any other exception type, or a blank
 * message, yields the fallback text.
 */
private fun Exception.userMessage(fallback: String): String =
    (this as? KasabError)?.message?.takeIf { it.isNotBlank() } ?: fallback

class ProfileViewModel(
    private val memberApi: MemberApi,
    private val regionRepo: RegionRepository,
    private val authApi: AuthApi,
) : ViewModel() {

    /**
     * The state starts with loading true, so the screen shows loading until the first load()
     * finishes.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state

    /**
     * The editable copy of the profile stays null until the first successful load, and updateEdit
     * and save do nothing while it is null.
     */
    private val _edit = MutableStateFlow<ProfileEdit?>(null)
    val edit: StateFlow<ProfileEdit?> = _edit

    /**
     * Caches occupation categories; loadOccupations skips the request while this list is
     * non-empty.
     */
    private val _cats = MutableStateFlow<List<OccCategory>>(emptyList())
    val cats: StateFlow<List<OccCategory>> = _cats

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving
    /**
     * saveMsg and saveError hold the outcome text of the latest save or load, and any edit made
     * through updateEdit or updatePassword clears both.
     */
    private val _saveMsg = MutableStateFlow("")
    val saveMsg: StateFlow<String> = _saveMsg
    private val _saveError = MutableStateFlow("")
    val saveError: StateFlow<String> = _saveError

    /**
     * The passwordSet field of this form chooses the branch taken by passwordProblem and
     * applyPassword, and loadSecurityStatus fills it in.
     */
    private val _password = MutableStateFlow(PasswordForm())
    val password: StateFlow<PasswordForm> = _password

    // Kunci idempotensi simpan: dipakai ulang pada percobaan berikutnya, dibuang setelah simpan
    // berhasil atau gagal permanen.
    private var saveKey: String? = null

    /**
     * Both loads run in separate coroutines, so their results can arrive in either order.
     */
    init {
        load()
        loadSecurityStatus()
    }

    fun loadSecurityStatus() {
        viewModelScope.launch {
            // Gagal memuat: status kata sandi dibiarkan apa adanya.
            val status = withContext(Dispatchers.IO) {
                runCatching { authApi.securityStatus() }.getOrNull()
            } ?: return@launch
            // Only passwordSet is copied in, so text already typed in the password fields survives
            // a status that arrives late.
            _password.value = _password.value.copy(passwordSet = status.passwordSet)
        }
    }

    fun updatePassword(t: (PasswordForm) -> PasswordForm) {
        _password.value = t(_password.value)
        // Clearing the old messages makes an error from the previous attempt disappear as soon as
        // the user types.
        if (_saveError.value.isNotEmpty()) _saveError.value = ""
        if (_saveMsg.value.isNotEmpty()) _saveMsg.value = ""
    }

    fun load() {
        // Loading is set before the coroutine starts so the UI reacts at once, and the error is
        // cleared so a retry hides the old message.
        _state.value = _state.value.copy(loading = true, error = "")
        viewModelScope.launch {
            try {
                val (profile, platforms) = withContext(Dispatchers.IO) {
                    // A failing profile fetch aborts the whole load and lands in the catch below.
                    val profile = memberApi.getMyProfile(true)
                    val platforms =
                        runCatching { memberApi.listPlatforms().associate { it.id to it.name.lowercase() } }
                            .getOrDefault(emptyMap())
                    profile to platforms
                }
                // The state is replaced rather than copied, which resets loading and error
                // together.
                _state.value = ProfileUiState(loading = false, profile = profile, platformNames = platforms)
                // Every successful load overwrites the form from the server copy, which discards
                // unsaved edits.
                _edit.value = profile.toEdit()
            } catch (ex: CancellationException) {
                // Cancellation is rethrown so that it ends the coroutine instead of being shown as
                // an error.
                throw ex
            } catch (ex: Exception) {
                // On failure the previous profile stays in state, and only loading and error
                // change.
                _state.value = _state.value.copy(loading = false, error = ex.userMessage("Terjadi galat. Coba lagi."))
            }
        }
    }

    fun loadOccupations() {
        // An empty list doubles as "not loaded", so an empty server answer is requested again on
        // each call.
        if (_cats.value.isNotEmpty()) return
        viewModelScope.launch {
            try {
                _cats.value = withContext(Dispatchers.IO) { memberApi.listOccupations() }
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                // An occupation load failure is shown through saveError, the same channel that
                // save errors use.
                _saveError.value = ex.userMessage("Gagal memuat pekerjaan.")
            }
        }
    }

    fun updateEdit(t: (ProfileEdit) -> ProfileEdit) {
        // Using let keeps edit null when no profile has loaded, so the transform never runs on a
        // missing form.
        _edit.value = _edit.value?.let(t)
        if (_saveError.value.isNotEmpty()) _saveError.value = ""
        if (_saveMsg.value.isNotEmpty()) _saveMsg.value = ""
    }

    /**
     * Region ids arrive as strings, and a non-numeric id becomes 0, which validate then rejects as
     * an incomplete address.
     */
    fun applyPicked(r: RegionNode) = updateEdit {
        it.copy(
            provinceId = r.provinceId.toIntOrNull() ?: 0,
            regencyId = r.regencyId.toIntOrNull() ?: 0,
            districtId = r.districtId.toIntOrNull() ?: 0,
            villageId = r.id.toIntOrNull() ?: 0,
            pickedPath = r.path,
            postalCode = (r.postalCode.ifBlank { it.postalCode }).filter(Char::isDigit).take(5),
        )
    }

    /**
     * Search failures return an empty list, so callers cannot tell "no results" apart from an
     * error.
     */
    suspend fun searchVillages(query: String): List<RegionNode> =
        withContext(Dispatchers.IO) { runCatching { regionRepo.searchVillages(query) }.getOrDefault(emptyList()) }

    /**
     * The id is added when absent and removed when present.
     */
    fun toggleOccupation(id: Int) = updateEdit { e ->
        e.copy(occupationIds = if (id in e.occupationIds) e.occupationIds - id else e.occupationIds + id)
    }

    /**
     * Simpan profil + (bila ada) ganti kata sandi. [context] (bisa null) dibutuhkan HANYA untuk
     * alur atur-pertama: token Google untuk step-up diambil dengannya.
     */
    fun save(context: Context? = null) {
        // Without a loaded form there is nothing to save.
        val e = _edit.value ?: return
        // The checks run in order (profile fields, then password, then the Context rule), and the
        // first failure is shown and stops the save.
        validate(e)?.let { _saveError.value = it; return }
        val pw = _password.value
        passwordProblem(pw)?.let { _saveError.value = it; return }
        // Setting a first password needs a Context for the Google step-up, so the save is refused
        // before any request is sent rather than after the profile is stored.
        if (pw.passwordSet == false && context == null) {
            _saveError.value = "Verifikasi Google diperlukan untuk mengatur kata sandi. Coba lagi."
            return
        }
        // The saving flag is raised synchronously, before the coroutine starts.
        _saving.value = true; _saveError.value = ""; _saveMsg.value = ""
        // A key left over from a failed attempt is reused, so a retry after a transient error
        // sends the same key; otherwise a new random UUID is created and kept.
        val key = saveKey ?: UUID.randomUUID().toString().also { saveKey = it }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Free-text fields are trimmed, while rt, rw and postal code are sent as typed
                    // because validate has already checked that they are digits.
                    memberApi.updateMemberProfile(
                        ProfileInput(
                            fullName = e.fullName.trim(),
                            birthPlace = e.birthPlace.trim(),
                            birthDate = e.birthDate,
                            gender = e.gender,
                            provinceId = e.provinceId, regencyId = e.regencyId,
                            districtId = e.districtId, villageId = e.villageId,
                            rt = e.rt, rw = e.rw,
                            street = e.street.trim(), postalCode = e.postalCode,
                            occupationIds = e.occupationIds,
                            whatsapp = e.whatsapp,
                        ),
                        e.userId,
                        idempotencyKey = key,
                    )
                }
                // The key is cleared after success, so the next save starts with a fresh key.
                saveKey = null
                _saveMsg.value = "Perubahan tersimpan."
                // Reloading rebuilds the edit form from the server, which also empties the
                // whatsapp field again.
                load()
                // applyPassword may overwrite saveMsg or saveError with a password-specific
                // outcome, and saving stays true until it returns, because finally runs
                // afterwards.
                applyPassword(context, pw)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                // Gagal permanen: kunci dibuang agar simpan berikutnya memakai kunci baru.
                // Gagal transien: kunci yang sama dipakai ulang pada percobaan berikutnya.
                if (ex is KasabError && !ex.isTransient) saveKey = null
                _saveError.value = ex.userMessage("Gagal menyimpan perubahan.")
            } finally {
                // This runs on success, failure and cancellation alike, so saving does not stay
                // true after the attempt ends.
                _saving.value = false
            }
        }
    }

    /**
     * Lanjut ke "kata sandi" bila formnya terisi — HANYA dipanggil setelah profil tersimpan.
     * Dua alur sesuai `passwordSet`:
     *  - false → pertama kali: verifikasi Google (step-up) + kata sandi baru → `setPassword`.
     *  - true → ganti: `changePassword` dengan kata sandi saat ini, TANPA step-up.
     */
    private suspend fun applyPassword(context: Context?, pw: PasswordForm) {
        // A false status means no password exists yet; passwordProblem has already required next
        // to be at least 6 characters and equal to confirm.
        if (pw.passwordSet == false) {
            if (context == null) return // tak mungkin terjadi: save() mencegat ini sebelum simpan
            try {
                // Only the first element of the returned pair is passed on to the step-up call.
                val idTokenAndNonce = withContext(Dispatchers.IO) { GoogleSignIn.idToken(context) }
                // Each step runs only if the previous one succeeded, and the step-up token
                // authorizes setPassword.
                val stepUpToken = withContext(Dispatchers.IO) { authApi.stepUpWithGoogle(idTokenAndNonce.first) }
                withContext(Dispatchers.IO) { authApi.setPassword(pw.next, stepUpToken) }
                // A fresh form with passwordSet true clears all typed passwords and switches later
                // saves to the change flow.
                _password.value = PasswordForm(passwordSet = true)
                _saveMsg.value = "Perubahan tersimpan. Kata sandi KASAB.Online sudah diatur."
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                // Profil sudah tersimpan; hanya kata sandi yang gagal.
                _saveError.value = "Profil tersimpan, tetapi kata sandi gagal diatur. " +
                    ex.userMessage("Coba lagi.")
            }
            // The first-time branch ends here and never falls through to changePassword.
            return
        }
        // This point is reached for a true or null status; a null status only gets past
        // passwordProblem with a blank next, so it always stops here.
        if (pw.next.isBlank()) return // field kosong = kata sandi tidak disentuh
        try {
            withContext(Dispatchers.IO) { authApi.changePassword(pw.current, pw.next) }
            // The copy keeps passwordSet and clears only the three text fields.
            _password.value = pw.copy(current = "", next = "", confirm = "") // kosongkan isian kata sandi
            _saveMsg.value = "Perubahan tersimpan. Kata sandi diperbarui."
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            _saveError.value = "Profil tersimpan, tetapi ganti kata sandi gagal. " +
                ex.userMessage("Coba lagi.")
        }
    }

    /** Validasi lokal alur kata sandi per-cabang (status belum termuat = tahan simpan). */
    private fun passwordProblem(pw: PasswordForm): String? = when (pw.passwordSet) {
        // An unknown status blocks the save only when a new password was typed; with a blank field
        // the profile can still be saved.
        null -> if (pw.next.isNotBlank()) "Status kata sandi belum termuat. Muat ulang layar lalu coba lagi." else null
        false -> when {
            // First-time setup makes the password mandatory, so even a blank field fails: "abc"
            // fails, while "abcdef" passes if confirm matches.
            pw.next.length < 6 -> "Kata sandi KASAB.Online wajib diatur, minimal 6 karakter."
            pw.next != pw.confirm -> "Ulangi kata sandi belum sama."
            else -> null
        }
        true -> when {
            // For an existing password, a blank new password means no change and skips every other
            // check, even if current or confirm were typed.
            pw.next.isBlank() -> null // kosong = tidak diubah
            pw.current.isBlank() -> "Masukkan kata sandi saat ini untuk mengganti kata sandi."
            pw.next.length < 6 -> "Kata sandi baru minimal 6 karakter."
            pw.next != pw.confirm -> "Ulangi kata sandi belum sama."
            else -> null
        }
    }

    // Validasi lokal sebelum simpan: semua field identitas wajib ada.
    private fun validate(e: ProfileEdit): String? = when {
        // Only the first problem is returned, and trimming makes whitespace-only name or birth
        // place count as empty.
        e.fullName.trim().isEmpty() -> "Nama lengkap wajib diisi."
        e.birthPlace.trim().isEmpty() -> "Tempat lahir wajib diisi."
        e.birthDate.isBlank() -> "Tanggal lahir wajib diisi."
        // Gender must be exactly "L" or "P"; any other value, including empty, fails.
        e.gender != "L" && e.gender != "P" -> "Pilih jenis kelamin."
        // Ids of 0, which failed string-to-int conversions produce, fail here.
        e.provinceId <= 0 || e.regencyId <= 0 || e.districtId <= 0 || e.villageId <= 0 ->
            "Lengkapi alamat: provinsi, kabupaten/kota, kecamatan, dan desa wajib dipilih."
        // The isEmpty check comes first because all() is true for an empty string; "001" passes
        // and "01a" fails.
        e.rt.isEmpty() || !e.rt.all(Char::isDigit) -> "RT wajib diisi angka (contoh 001)."
        e.rw.isEmpty() || !e.rw.all(Char::isDigit) -> "RW wajib diisi angka (contoh 002)."
        // The postal code must be exactly five digits, so "1234" and "123456" both fail.
        e.postalCode.length != 5 || !e.postalCode.all(Char::isDigit) -> "Kodepos wajib 5 digit angka."
        e.occupationIds.isEmpty() -> "Pilih minimal 1 pekerjaan."
        // toEdit always starts whatsapp empty, so every save needs the number typed in again.
        e.whatsapp.isEmpty() -> "Nomor WhatsApp wajib diisi ulang untuk menyimpan perubahan."
        else -> null
    }

    private fun MyProfile.toEdit(): ProfileEdit {
        // Numeric sub-ids from the occupations list are preferred; only when none parse does it
        // fall back to occupationSubId, and to an empty list if that is non-numeric too.
        val ids = occupations.mapNotNull { it.subId.toIntOrNull() }
            .ifEmpty { listOfNotNull(occupationSubId.toIntOrNull()) }
        return ProfileEdit(
            userId = userId, fullName = fullName, birthPlace = birthPlace, birthDate = birthDate, gender = gender,
            provinceId = provinceId.toIntOrNull() ?: 0, regencyId = regencyId.toIntOrNull() ?: 0,
            districtId = districtId.toIntOrNull() ?: 0, villageId = villageId.toIntOrNull() ?: 0,
            pickedPath = listOf(villageName, districtName, regencyName, provinceName).filter { it.isNotBlank() }.joinToString(", "),
            rt = rt, rw = rw, street = street, postalCode = postalCode,
            occupationIds = ids, whatsapp = "",
        )
    }
}
