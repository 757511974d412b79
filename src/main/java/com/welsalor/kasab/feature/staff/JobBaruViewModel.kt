package com.welsalor.kasab.feature.staff

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.location.RegionRepository
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.feature.onboarding.OccCategory
import com.welsalor.kasab.feature.onboarding.PlatformEntry
import com.welsalor.kasab.feature.onboarding.RegionNode
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JobBaruViewModel(
    private val api: JobsApi,
    private val staffApi: StaffApi,
    private val memberApi: MemberApi,
    private val regionRepo: RegionRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(JobBaruUiState())
    val state: StateFlow<JobBaruUiState> = _state

    /**
     * Holds the pending preview so a newer call can cancel it.
     */
    private var previewJob: Job? = null

    // Idempotency keys kept until the intent settles, so a retry after a transient failure
    // resends the same key instead of creating a duplicate.
    private var createKey: String? = null
    private var clientKey: String? = null

    // Increases with every client search so a stale response from an older, slower query can
    // never overwrite the results of a newer one.
    private var clientSearchSeq: Int = 0

    init {
        loadLookups()
    }

    fun loadLookups() {
        _state.value = _state.value.copy(loading = true, error = "")
        viewModelScope.launch {
            try {
                // The four lookups run one after another. A failure of the categories or clients
                // discards all of them and sets the error instead; occupations and platforms fall
                // back to empty lists.
                val categories = withContext(Dispatchers.IO) { fetchJobCategories() }
                val clients = withContext(Dispatchers.IO) { fetchClients() }
                val occupations = withContext(Dispatchers.IO) { fetchOccupations() }
                val platforms = withContext(Dispatchers.IO) { fetchPlatforms() }
                _state.value = _state.value.copy(
                    loading = false,
                    categories = categories,
                    clients = clients,
                    occupations = occupations,
                    platforms = platforms,
                )
                // Starts a preview for the empty target list once lookups succeed, so targetCount
                // is filled before any target is chosen.
                previewTargets(emptyList())
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as a load error.
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = e.message())
            }
        }
    }

    /** Debounced preview of the target audience count; a newer call cancels the pending one. */
    fun previewTargets(targets: List<Pair<String, String>>) {
        // Cancelling the previous job drops its pending delay or request, so only the latest
        // target list can update targetCount.
        previewJob?.cancel()
        previewJob = viewModelScope.launch {
            // A 400 ms pause lets rapid target edits collapse into one request.
            delay(400)
            val count = withContext(Dispatchers.IO) { runTargetCount(targets) }
            _state.value = _state.value.copy(targetCount = count)
        }
    }

    /** Direct children of a region node for the region cascader; empty list on failure. */
    suspend fun regionChildren(parentId: String?, level: String): List<RegionNode> =
        withContext(Dispatchers.IO) { runCatching { regionRepo.children(parentId.orEmpty(), level) }.getOrDefault(emptyList()) }

    /** Village search for the work-location typeahead; empty list on failure. */
    suspend fun searchVillages(query: String): List<RegionNode> =
        withContext(Dispatchers.IO) { runCatching { regionRepo.searchVillages(query) }.getOrDefault(emptyList()) }

    /**
     * Only a KasabError with a non-blank message is shown as is; every other failure gets the
     * generic text.
     */
    private fun Throwable.message(): String = (this as? KasabError)?.message?.ifBlank { null } ?: "Terjadi galat. Coba lagi."

    /**
     * Server-side client search. A response that is superseded by a newer query by the time it
     * lands is dropped.
     */
    fun searchClients(query: String, onResult: (List<ClientItem>) -> Unit) {
        // Incremented on the calling thread before launching, so a later call always holds the
        // higher number.
        val seq = ++clientSearchSeq
        // A result that is no longer the newest is dropped, including the empty list from a
        // failed request.
        viewModelScope.launch { runClientSearch(seq, query, onResult) }
    }

    suspend fun searchMembers(query: String): List<MemberRow> = withContext(Dispatchers.IO) {
        // Only the first element of the returned pair is used; a failure yields an empty list.
        runCatching { staffApi.listMembers(status = "active", query = query).first }
            .getOrDefault(emptyList())
    }

    /** Quick-add a job category; reloads the category list and returns the new category's id. */
    fun addCategory(name: String, defaultPoints: Int, onDone: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val id = withContext(Dispatchers.IO) { upsertJobCategory(name, defaultPoints) }
                // The list is reloaded before onDone, so the returned id is already among the
                // categories, and onDone runs only if both calls succeed.
                val cats = withContext(Dispatchers.IO) { fetchJobCategories() }
                _state.value = _state.value.copy(categories = cats)
                onDone(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message())
            }
        }
    }

    /**
     * Quick-add a new client from the full form. Returns the new client's id and trimmed name.
     * A retry after a transient failure reuses the minted clientKey.
     */
    fun addClient(form: ClientForm, onDone: (String, String) -> Unit, onError: (String) -> Unit = {}) {
        // Reuses the key left by an earlier transient failure, otherwise mints a fresh one before
        // the request starts.
        val key = clientKey ?: UUID.randomUUID().toString().also { clientKey = it }
        viewModelScope.launch {
            try {
                val id = withContext(Dispatchers.IO) { createClient(form, key) }
                // Success settles the intent, so the next client gets a new key.
                clientKey = null
                onDone(id, form.name.trim())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any exception that is not a KasabError keeps the key, just as a transient
                // failure does.
                if (e is KasabError && !e.isTransient) clientKey = null
                onError(e.message())
            }
        }
    }

    /** Uploads an attachment in the background and passes its key to onDone. */
    fun uploadAttachment(context: Context, uri: Uri, onDone: (String) -> Unit) {
        viewModelScope.launch { runUploadAttachment(context, uri, onDone) }
    }

    fun create(
        title: String,
        description: String,
        categoryId: String,
        clientId: String,
        quota: Int,
        pointsValue: Int,
        durationMinutes: Int,
        durationMinMinutes: Int,
        durationMaxMinutes: Int,
        submitGraceMinutes: Int,
        claimMode: String,
        clientVisible: Boolean,
        evidenceRequired: Boolean,
        scheduleMode: String,
        scheduleStartAt: String,
        scheduleEndAt: String,
        targets: List<Pair<String, String>>,
        onSuccess: () -> Unit,
    ) {
        // saving is set synchronously before launching, so a second tap while a request is in
        // flight returns here.
        if (_state.value.saving) return
        _state.value = _state.value.copy(saving = true, error = "", notice = "")
        // Reuses the key kept after a transient failure, so a retry resends the same intent.
        val key = createKey ?: UUID.randomUUID().toString().also { createKey = it }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    createJob(
                        title, description, categoryId, clientId, quota, pointsValue,
                        durationMinutes, durationMinMinutes, durationMaxMinutes, submitGraceMinutes,
                        claimMode, clientVisible, evidenceRequired,
                        scheduleMode, scheduleStartAt, scheduleEndAt, targets, key,
                    )
                }
                createKey = null // success consumed the key
                _state.value = _state.value.copy(saving = false, notice = "Job berhasil dibuat.")
                onSuccess()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A definitive (non-transient) failure settles the intent — rotate so the next real
                // attempt is a fresh intent. Transient failures KEEP the minted key (retry-safe).
                if (e is KasabError && !e.isTransient) createKey = null
                _state.value = _state.value.copy(saving = false, error = e.message())
            }
        }
    }

    private suspend fun runTargetCount(targets: List<Pair<String, String>>): Long =
        runCatching { staffApi.previewTargets(targets) }.getOrDefault(-1L)

    /**
     * Form and key pass through unchanged; no error handling, so failures reach the caller.
     */
    private suspend fun createClient(form: ClientForm, key: String): String = staffApi.createClient(form, key)

    /**
     * Arguments are forwarded positionally in the same order; many share Int or String types, so a
     * swapped pair still compiles, and failures propagate.
     */
    private suspend fun createJob(
        title: String, description: String, categoryId: String, clientId: String,
        quota: Int, pointsValue: Int, durationMinutes: Int, durationMinMinutes: Int, durationMaxMinutes: Int,
        submitGraceMinutes: Int, claimMode: String, clientVisible: Boolean, evidenceRequired: Boolean,
        scheduleMode: String, scheduleStartAt: String, scheduleEndAt: String,
        targets: List<Pair<String, String>>, key: String,
    ): String = staffApi.createJob(
        title, description, categoryId, clientId, quota, pointsValue, durationMinutes, durationMinMinutes,
        durationMaxMinutes, submitGraceMinutes, claimMode, clientVisible, evidenceRequired,
        scheduleMode, scheduleStartAt, scheduleEndAt, targets, key,
    )

    /**
     * Only the first component of listClients' result is returned; the rest is dropped, and failures
     * propagate.
     */
    private suspend fun fetchClients(): List<ClientItem> = staffApi.listClients("").first

    /**
     * Failures propagate to the caller; unlike the occupation and platform lists, nothing is caught
     * here.
     */
    private suspend fun fetchJobCategories(): List<JobCategoryItem> = staffApi.listJobCategories()

    /** Daftar okupasi; kosong kalau gagal. */
    private suspend fun fetchOccupations(): List<OccCategory> =
        runCatching { memberApi.listOccupations() }.getOrElse { emptyList() }

    /** Daftar platform; kosong kalau gagal. */
    private suspend fun fetchPlatforms(): List<PlatformEntry> =
        runCatching { memberApi.listPlatforms() }.getOrElse { emptyList() }

    private suspend fun runClientSearch(seq: Int, query: String, onResult: (List<ClientItem>) -> Unit) {
        val rows = withContext(Dispatchers.IO) {
            // A failed lookup yields an empty list; only the pair's first element is used.
            runCatching { staffApi.listClients(query).first }.getOrDefault(emptyList())
        }
        // Only deliver results of the latest search
        if (seq == clientSearchSeq) {
            onResult(rows)
        }
    }

    private suspend fun runUploadAttachment(
        context: Context,
        uri: Uri,
        onDone: (String) -> Unit
    ) {
        try {
            val id = withContext(Dispatchers.IO) { api.uploadJobAttachment(context, uri) }
            onDone(id)
        } catch (ce: CancellationException) {
            // Rethrown so cancelling stops the coroutine rather than showing an error.
            throw ce
        } catch (e: Exception) {
            // Other failures set error and skip onDone.
            _state.value = _state.value.copy(error = e.message())
        }
    }

    /**
     * Name and defaultPoints pass through unchecked, and any failure from staffApi reaches the caller.
     */
    private suspend fun upsertJobCategory(name: String, defaultPoints: Int): String =
        staffApi.upsertJobCategory(name, defaultPoints)
}
