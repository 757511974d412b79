/*
 * Drives one member's admin detail screen by keeping a single immutable UI state in a StateFlow
 * that every method reads and replaces by copy. load fetches the profile on the IO dispatcher,
 * while the access record, platform names and regions are best-effort extras. runAction first
 * trades the password for a step-up token, then calls the admin API for the chosen role change,
 * reloads and posts a notice. The busy field stops a second action from starting while one runs,
 * and friendly turns failures into user-facing text.
 */
package com.welsalor.kasab.feature.member

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.location.RegionRepository
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.admin.UserAdminApi
import com.welsalor.kasab.feature.onboarding.MemberApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Backs the admin member detail: loads the member's profile, the platform names and the top-level
 * regions, and runs role changes after a password step-up.
 */
class MemberDetailViewModel(
    private val memberApi: MemberApi,
    private val userAdminApi: UserAdminApi,
    private val regionRepo: RegionRepository,
    private val userId: String,
    private val callerToken: String,
) : ViewModel() {

    private val _state = MutableStateFlow(MemberDetailUiState())
    val state: StateFlow<MemberDetailUiState> = _state.asStateFlow()

    /**
     * An empty userId never counts as self, even if the token's subject is also empty.
     */
    val isSelf: Boolean = userId.isNotEmpty() && userId == Roles.subject(callerToken)
    /**
     * Read once from the token at construction, so every later rank check compares against this
     * fixed value.
     */
    val callerRank: Int = Roles.highestRank(callerToken)

    init { load() }

    fun load() {
        // Clearing error and notice here means any message set before a reload is wiped unless it
        // is written afterwards.
        _state.update { it.copy(loading = true, error = "", notice = "") }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    val profile = memberApi.getMember(userId)
                    // A failure to record the access is swallowed, so only getMember can fail the
                    // whole load.
                    runCatching { memberApi.recordContactAccess(userId) }
                    // Maps platform id to its lowercased name; any failure leaves an empty map
                    // instead of failing the load.
                    val platforms = runCatching { memberApi.listPlatforms().associate { it.id to it.name.lowercase() } }
                        .getOrDefault(emptyMap())
                    // A failure here yields an empty province list rather than an error.
                    val regions = runCatching { regionRepo.children("0", "1") }.getOrDefault(emptyList())
                    Triple(profile, platforms, regions)
                }
            }.onSuccess { (profile, platforms, regions) ->
                _state.update {
                    it.copy(loading = false, profile = profile, platforms = platforms, provinces = regions, error = "")
                }
            }.onFailure { e ->
                _state.update { it.copy(loading = false, error = e.friendly()) }
            }
        }
    }

    /** Whether the caller may change this member's roles; never for the caller's own account. */
    fun canChangeRoles(): Boolean {
        // Self is rejected first; after that, a member whose profile is not loaded or who has no
        // roles passes, because all on an empty list is true.
        if (isSelf) return false
        // Only members whose every role ranks below the caller's can have their roles changed.
        return _state.value.profile?.roles.orEmpty().all { Roles.rank(it) < callerRank }
    }

    /** Client-side guard: only roles ranked strictly below the caller's can be granted. */
    fun canGrant(role: String): Boolean = !isSelf && callerRank > Roles.rank(role)

    /**
     * Returns false while the profile has not loaded.
     */
    fun hasRole(role: String): Boolean = _state.value.profile?.roles?.contains(role) == true

    fun runAction(action: RoleAction, password: String, provinceIds: List<String>) {
        // A non-empty busy value marks an action in flight, so a second call is dropped rather
        // than queued.
        if (_state.value.busy.isNotEmpty()) return
        _state.update { it.copy(busy = action.name, notice = "", error = "") }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    // If step-up fails, no role call is made and the error goes to friendly.
                    val stepUpToken = userAdminApi.requestStepUp(password)
                    when (action) {
                        // Sends an empty email when the profile is not loaded.
                        RoleAction.MAKE_ADMIN -> userAdminApi.createAdmin(_state.value.profile?.email.orEmpty(), stepUpToken)
                        RoleAction.MAKE_SUPERVISOR -> userAdminApi.appointSupervisor(userId, provinceIds, stepUpToken)
                        RoleAction.REMOVE_ROLES -> {
                            // Both revokes can run for one member; if the first throws, the second
                            // is skipped.
                            if (hasRole("admin") || hasRole("super_admin")) userAdminApi.revokeAdmin(userId, stepUpToken)
                            if (hasRole("supervisor")) userAdminApi.revokeSupervisor(userId, stepUpToken)
                        }
                    }
                    action
                }
            }.onSuccess { done ->
                val text = when (done) {
                    RoleAction.MAKE_ADMIN -> "Anggota diangkat menjadi admin."
                    RoleAction.MAKE_SUPERVISOR -> "Anggota diangkat menjadi supervisor."
                    RoleAction.REMOVE_ROLES -> "Peran staf anggota dicabut."
                }
                // load clears notice synchronously before launching, so the notice must be written
                // after this call or it would be lost.
                load()
                _state.update { it.copy(busy = "", notice = text) }
            }.onFailure { e -> _state.update { it.copy(busy = "", error = e.friendly()) } }
        }
    }

    // Step-up reauth failures need a clear fix: either the password is wrong, or the account signs
    // in via Google and therefore has no password to re-verify with.
    private fun Throwable.friendly(): String {
        // Non-KasabError failures get an empty code and fall through to the message checks.
        val code = (this as? KasabError)?.code.orEmpty()
        val msg = message.orEmpty()
        return when {
            // The server's own message is shown as is for this code.
            code == "password_required" -> msg
            code == "stepup_missing" -> "Verifikasi ulang gagal. Coba lagi."
            // A message mentioning "sandi" is matched even when the code is unknown.
            code == "unauthenticated" || code == "AUTH_INVALID_CREDENTIALS" || code == "AUTH_REAUTH_REQUIRED" ||
                msg.contains("sandi", ignoreCase = true) ->
                "Kata sandi salah, atau akun ini masuk lewat Google dan belum punya kata sandi. Atur kata sandi dulu di Profil."
            code == "permission_denied" || code == "PERMISSION_DENIED" -> "Peran Anda tidak cukup untuk mengubah peran anggota ini."
            code == "failed_precondition" || code == "FAILED_PRECONDITION" -> "Anggota ini belum melengkapi profil."
            else -> msg.ifBlank { "Terjadi galat. Coba lagi." }
        }
    }
}
