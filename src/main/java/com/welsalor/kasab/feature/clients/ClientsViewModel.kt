/*
 * Backs a client list screen and its create/edit form with two state flows: one for the paged list
 * and one for the form dialog. Every list request goes through fetch, which numbers each request
 * so that only the newest reply writes state. loadMore appends the next page using the stored
 * token. save validates locally, then calls the create or update API on the IO dispatcher. On
 * success it closes the form with a notice and reloads the list, while a create keeps its
 * idempotency key across transient failures.
 */
package com.welsalor.kasab.feature.clients

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.location.RegionRepository
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.feature.onboarding.RegionNode
import com.welsalor.kasab.feature.staff.ClientForm
import com.welsalor.kasab.feature.staff.ClientItem
import com.welsalor.kasab.feature.staff.StaffApi
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClientsViewModel(
    private val api: StaffApi,
    private val regionRepo: RegionRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(ClientsUiState())
    val state: StateFlow<ClientsUiState> = _state
    private val _form = MutableStateFlow(ClientFormState())
    val form: StateFlow<ClientFormState> = _form
    /**
     * Every fetch increments this, and a reply whose number no longer matches is dropped, so a
     * slow older query cannot overwrite a newer one.
     */
    private var fetchSeq = 0
    /**
     * Blocks overlapping page loads. Only the current fetch clears it, so a reload that supersedes
     * a page request still releases the flag.
     */
    private var loadingMore = false
    private var createKey: String? = null   // retry Simpan klien baru tidak membikin dua

    init { load() }

    /**
     * Each query change starts a first-page fetch. Older requests still running are not cancelled,
     * only ignored by the sequence check.
     */
    fun setQuery(query: String) { _state.value = _state.value.copy(query = query); load() }
    fun load() = fetch(append = false)

    fun loadMore() {
        // An empty next token stops paging.
        if (loadingMore || _state.value.nextToken.isEmpty()) return
        loadingMore = true
        fetch(append = true)
    }

    fun startCreate() { _form.value = ClientFormState(open = true, editing = false, form = ClientForm()) }
    /**
     * pickedPath starts empty because the item carries region ids only.
     */
    fun startEdit(item: ClientItem) {
        _form.value = ClientFormState(open = true, editing = true, form = ClientForm(
            id = item.id, version = item.version, isActive = item.isActive,
            name = item.name, contactName = item.contactName, phone = item.phone, email = item.email, notes = item.notes,
            provinceId = item.provinceId, regencyId = item.regencyId, districtId = item.districtId, villageId = item.villageId,
            pickedPath = "", rt = item.rt, rw = item.rw, street = item.street, postalCode = item.postalCode,
        ))
    }
    fun closeForm() { _form.value = ClientFormState() }
    fun clearNotice() { if (_form.value.notice.isNotEmpty()) _form.value = _form.value.copy(notice = "") }
    fun clearError() { if (_state.value.error.isNotEmpty()) _state.value = _state.value.copy(error = "") }

    /**
     * Any edit clears the form error, so a validation message goes away once a field changes.
     */
    fun updateForm(t: (ClientForm) -> ClientForm) {
        _form.value = _form.value.copy(form = t(_form.value.form), error = "")
    }

    /** Pilihan wilayah: isi desa-id + breadcrumb; kodepos diisi kalau wilayah punya kodepos. */
    fun applyPicked(r: RegionNode) {
        // Ids that fail to parse become 0, which validate treats as unset. A non-blank region
        // postal code replaces the typed one, then it is cut to 5 digits, e.g. "12 345-6" becomes
        // "12345".
        updateForm {
            it.copy(
                villageId = r.id.toIntOrNull() ?: 0,
                provinceId = r.provinceId.toIntOrNull() ?: 0,
                regencyId = r.regencyId.toIntOrNull() ?: 0,
                districtId = r.districtId.toIntOrNull() ?: 0,
                pickedPath = r.path,
                postalCode = r.postalCode.ifBlank { it.postalCode }.filter(Char::isDigit).take(5),
            )
        }
    }

    /**
     * Lookup failures give an empty list instead of throwing.
     */
    suspend fun searchVillages(query: String): List<RegionNode> = withContext(Dispatchers.IO) {
        runCatching { regionRepo.searchVillages(query) }.getOrDefault(emptyList())
    }

    fun save() {
        val form = _form.value
        // Ignores repeated taps while a save is running, and saves from a closed form.
        if (!form.open || form.saving) return
        validate(form.form)?.let { _form.value = form.copy(error = it); return }
        _form.value = form.copy(saving = true, error = "")
        // Updates send no key. A create reuses the key left by an earlier failed attempt,
        // otherwise it generates a new UUID.
        val key = if (form.editing) null else {
            createKey ?: UUID.randomUUID().toString().also { createKey = it }
        }
        viewModelScope.launch {
            try {
                val notice = withContext(Dispatchers.IO) {
                    if (form.editing) {
                        api.updateClient(form.form); "Perubahan klien tersimpan."
                    } else {
                        api.createClient(form.form, key!!); "Klien baru tersimpan."
                    }
                }
                // Success clears the key so the next new client gets a fresh one.
                createKey = null
                _form.value = ClientFormState(notice = notice)   // form menutup, daftar muat ulang
                load()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic handler below does not treat it as a
                // save error.
                throw e
            } catch (e: Exception) {
                // galat transient pertahankan createKey agar retry memakai kunci yang sama; galat pasti buang
                if (e is KasabError && !e.isTransient) createKey = null
                // Reads the current form rather than the captured one, so fields edited during the
                // save are kept.
                _form.value = _form.value.copy(saving = false, error = message(e))
            }
        }
    }

    // Validasi sisi klien sebelum kirim.
    private fun validate(f: ClientForm): String? = when {
        f.name.trim().length < 2 -> "Nama klien minimal 2 karakter."
        f.contactName.trim().length > 150 -> "Nama kontak maksimal 150 karakter."
        f.notes.trim().length > 2000 -> "Catatan maksimal 2000 karakter."
        f.email.isNotBlank() && !f.email.contains('@') -> "Email tidak valid."
        else -> {
            // Region ids must be all set or all empty. For example, province and regency without
            // district counts 2 and fails, while 0 or 4 pass.
            val regionFilled = listOf(f.provinceId, f.regencyId, f.districtId, f.villageId).count { it > 0 }
            when {
                regionFilled in 1..3 -> "Pilih desa/kelurahan lengkap sampai provinsi."
                f.postalCode.isNotBlank() && !f.postalCode.all(Char::isDigit) -> "Kodepos hanya angka."
                else -> null
            }
        }
    }

    private fun fetch(append: Boolean) {
        val seq = ++fetchSeq
        // The spinner shows only when there are no rows yet, so a refresh keeps old rows visible.
        // Appends leave loading untouched.
        if (!append) _state.value = _state.value.copy(loading = _state.value.rows.isEmpty(), error = "")
        viewModelScope.launch {
            try {
                // Query and token are read when the coroutine runs, not when fetch was called.
                val current = _state.value
                val (rows, next) = withContext(Dispatchers.IO) {
                    api.listClients(current.query, if (append) current.nextToken else "")
                }
                // A newer fetch started meanwhile, so this reply is discarded.
                if (seq != fetchSeq) return@launch
                _state.value = _state.value.copy(
                    loading = false, error = "",
                    rows = if (append) _state.value.rows + rows else rows,
                    nextToken = next,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (seq == fetchSeq) _state.value = _state.value.copy(loading = false, error = message(e))
            } finally {
                if (seq == fetchSeq) loadingMore = false
            }
        }
    }

    /**
     * Only a non-blank KasabError message is shown; any other exception gets the generic text.
     */
    private fun message(e: Exception): String = (e as? KasabError)?.message?.takeIf { it.isNotBlank() }
        ?: "Terjadi galat. Coba lagi."

}
