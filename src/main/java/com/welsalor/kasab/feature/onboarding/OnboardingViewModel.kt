/*
 * Runs a two-step profile onboarding form. It holds the draft, autosaves it to a local store,
 * validates each step, loads occupation categories and region lists, and submits the profile. The
 * UI reads five StateFlows and sends every edit through update, which schedules a delayed save;
 * step changes write at once instead. On start, a stored draft is loaded on the IO dispatcher and
 * applied only if the user has not edited yet. A successful submit clears the stored draft, resets
 * the in-memory draft and key, and sets nav to Status.
 */
package com.welsalor.kasab.feature.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.location.RegionRepository
import com.welsalor.kasab.core.network.KasabError
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OnboardingViewModel(
    private val api: MemberApi,
    private val regionRepo: RegionRepository,
    private val drafts: ProfileDraftStore,
) : ViewModel() {

    private val _cats = MutableStateFlow<List<OccCategory>>(emptyList())
    val cats: StateFlow<List<OccCategory>> = _cats
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error
    private val _nav = MutableStateFlow<OnboardingNav>(OnboardingNav.None)
    val nav: StateFlow<OnboardingNav> = _nav
    private val _draft = MutableStateFlow(ProfileDraft())
    val draft: StateFlow<ProfileDraft> = _draft

    private var saveJob: Job? = null
    /**
     * Kept after any exception that is not a KasabError as well. Only success or a non-transient
     * KasabError clears it.
     */
    private var submitKey: String? = null // dipakai ulang utk retry setelah kegagalan transient
    private var draftTouched = false // true setelah user edit; cegah draf yg dimuat menimpa edit

    init {
        viewModelScope.launch {
            val saved = withContext(Dispatchers.IO) {
                runCatching { drafts.load() }.getOrNull()
            }
            // Jika user sudah mengetik sebelum draft lama selesai dimuat, jangan timpa.
            if (saved != null && !draftTouched) _draft.value = saved
        }
    }

    /**
     * All edits go through here, including nextStep and prevStep. It marks the draft as touched so
     * the init load cannot overwrite it, clears any shown error, and schedules a delayed save.
     */
    fun update(t: (ProfileDraft) -> ProfileDraft) {
        draftTouched = true
        _draft.value = t(_draft.value)
        if (_error.value.isNotEmpty()) _error.value = ""
        scheduleSave()
    }

    private fun scheduleSave() {
        // Cancelling the previous job debounces saves, so only an edit followed by 400 ms without
        // another edit is written. The snapshot is read after the delay, so it holds the latest
        // draft. Save failures are swallowed by runCatching.
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(400)
            val snap = _draft.value
            withContext(Dispatchers.IO) { runCatching { drafts.save(snap) } }
        }
    }

    private fun saveNow() {
        // Drops any pending delayed save and writes the current draft without waiting.
        saveJob?.cancel()
        val snap = _draft.value
        saveJob = viewModelScope.launch {
            withContext(Dispatchers.IO) { runCatching { drafts.save(snap) } }
        }
    }

    fun nextStep() {
        val v = validateStep1(_draft.value)
        if (v != null) {
            _error.value = v
            return
        }
        _error.value = ""
        // The update call schedules a delayed save, which saveNow immediately replaces with an
        // instant write.
        update { it.copy(step = 2) }
        saveNow()
    }

    fun prevStep() {
        _error.value = ""
        update { it.copy(step = 1) }
        saveNow()
    }

    fun retryOccupations() {
        // Does nothing once categories have loaded, so retrying only fetches while the list is
        // still empty.
        if (_cats.value.isNotEmpty()) return
        viewModelScope.launch {
            try {
                _cats.value = withContext(Dispatchers.IO) { api.listOccupations() }
                _error.value = ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = e.userMessage("Gagal memuat pekerjaan.")
            }
        }
    }

    suspend fun regions(parentId: String?, level: String): List<RegionNode> =
        withContext(Dispatchers.IO) { regionRepo.children(parentId.orEmpty(), level) }

    suspend fun searchVillages(query: String): List<RegionNode> =
        withContext(Dispatchers.IO) { regionRepo.searchVillages(query) }

    fun submit() {
        val d = _draft.value
        // Step 1 is checked first, and only the first failing message is shown.
        val v = validateStep1(d) ?: validateStep2(d)
        if (v != null) {
            _error.value = v
            return
        }
        _error.value = ""
        _saving.value = true
        val key = submitKey ?: UUID.randomUUID().toString().also { submitKey = it }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.submitProfile(d.toInput(), key)
                    // The stored draft is cleared only after submitProfile returns without
                    // throwing.
                    drafts.clear()
                }
                submitKey = null // sukses -> butuh key baru untuk update berikutnya
                // Buang draf dari memori juga.
                _draft.value = ProfileDraft()
                draftTouched = false
                _nav.value = OnboardingNav.Status
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Kegagalan non-transient -> ganti key untuk percobaan berikutnya.
                if (e is KasabError && !e.isTransient) submitKey = null
                _error.value = e.userMessage("Gagal menyimpan.")
            } finally {
                _saving.value = false
            }
        }
    }

    /**
     * Region ids that are not numbers become 0, and unparsable occupation ids are dropped. For
     * example, rt "5" becomes "005", and whatsapp "0812-3456" becomes "08123456".
     */
    private fun ProfileDraft.toInput() = ProfileInput(
        fullName = fullName.trim(),
        birthPlace = birthPlace.trim(),
        birthDate = birthDate,
        gender = gender,
        provinceId = provinceId.toIntOrNull() ?: 0,
        regencyId = regencyId.toIntOrNull() ?: 0,
        districtId = districtId.toIntOrNull() ?: 0,
        villageId = villageId.toIntOrNull() ?: 0,
        rt = rt.padStart(3, '0'),
        rw = rw.padStart(3, '0'),
        street = street.trim(),
        postalCode = postalCode,
        occupationIds = occupationIds.mapNotNull { it.toIntOrNull() },
        whatsapp = whatsapp.filter { it.isDigit() },
    )

    private fun validateStep1(d: ProfileDraft): String? = when {
        d.fullName.isBlank() || d.birthPlace.isBlank() -> "Lengkapi nama dan tempat lahir."
        // Only the shape is checked, so "2023-13-45" passes.
        !Regex("""\d{4}-\d{2}-\d{2}""").matches(d.birthDate) -> "Pilih tanggal lahir."
        d.villageId.isEmpty() -> "Pilih desa/kelurahan."
        !Regex("[0-9]{1,3}").matches(d.rt) ||
            !Regex("[0-9]{1,3}").matches(d.rw) -> "RT dan RW wajib diisi angka."
        !Regex("[0-9]{5}").matches(d.postalCode) -> "Kodepos wajib 5 digit angka."
        // Only digits are counted, so "0812-3456-7" has 9 digits and passes.
        d.whatsapp.filter { it.isDigit() }.length < 9 -> "Isi nomor WhatsApp yang valid."
        else -> null
    }

    /**
     * Shown only after step 1 passes, because submit checks the steps in order.
     */
    private fun validateStep2(d: ProfileDraft): String? =
        if (d.occupationIds.isEmpty()) "Pilih minimal 1 pekerjaan." else null
}
