/*
 * Holds the state of a single job's detail screen, loading the job by id and running take, report,
 * evidence-cleanup and staff workflow calls against JobsApi on the IO dispatcher. Each change
 * publishes a copy of JobDetailUiState through the StateFlow, and each successful action reloads
 * the job. The busy flag stops a second take, report or staff action while one is in flight.
 * Cancellation is rethrown, and any other exception becomes an error message through jobMessage.
 */
package com.welsalor.kasab.feature.jobs

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.network.KasabError
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class JobDetailViewModel(
    private val api: JobsApi,
    private val jobId: String,
) : ViewModel() {
    private val _state = MutableStateFlow(JobDetailUiState())
    val state: StateFlow<JobDetailUiState> = _state
    /**
     * Request key for takeJob, reused on retries after a transient failure. It is cleared on
     * success or on a non-transient KasabError.
     */
    private var takeKey: String? = null
    private var reportKey: String? = null

    init { load() }

    fun load() {
        // Only the error is reset, so a notice set just before a reload (such as after taking the
        // job) stays visible.
        _state.value = _state.value.copy(loading = true, error = "")
        viewModelScope.launch {
            try {
                val job = withContext(Dispatchers.IO) { api.getJob(jobId) }
                _state.value = _state.value.copy(loading = false, job = job)
            } catch (error: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not shown to the user as a load
                // error.
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(loading = false, error = jobMessage(error))
            }
        }
    }

    fun takeJob(onSuccess: (String) -> Unit) {
        if (_state.value.busy) return
        _state.value = _state.value.copy(busy = true, error = "", notice = "")
        // Reuses any key left by a failed attempt. If the first tap times out transiently, the
        // second tap sends the same UUID.
        val key = takeKey ?: UUID.randomUUID().toString().also { takeKey = it }
        viewModelScope.launch {
            try {
                val assignmentId = withContext(Dispatchers.IO) { api.takeJob(jobId, key) }
                takeKey = null
                _state.value = _state.value.copy(busy = false, notice = "Job berhasil diambil.")
                // Runs on the main dispatcher of viewModelScope, before the reload starts.
                onSuccess(assignmentId)
                load()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A permanent failure drops the key so the next attempt gets a fresh UUID, while a
                // transient one keeps it.
                if (error is KasabError && !error.isTransient) takeKey = null
                _state.value = _state.value.copy(busy = false, error = jobMessage(error))
            }
        }
    }

    /**
     * Does not touch busy or state, so the caller owns the scope and handles failures.
     */
    suspend fun uploadReportImage(context: Context, uri: Uri): String =
        withContext(Dispatchers.IO) { api.uploadEvidence(context, uri) }

    fun submitReport(assignmentId: String, note: String, url: String, buktiIds: List<String>) {
        if (_state.value.busy) return
        val inlineMediaIds = jobMediaIds(note)
        // For example, note ids a,b and buktiIds b,c,d,e give a,b,c,d,e (5, allowed). Adding f
        // makes 6, which is rejected before busy or the key change.
        val mediaIds = (inlineMediaIds + buktiIds).distinct()
        if (mediaIds.size > 5) {
            _state.value = _state.value.copy(error = "Maksimal 5 gambar untuk satu laporan.")
            return
        }
        _state.value = _state.value.copy(busy = true, error = "", notice = "")
        val key = reportKey ?: UUID.randomUUID().toString().also { reportKey = it }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.submitReport(assignmentId, note, url, mediaIds, key)
                }
                reportKey = null
                _state.value = _state.value.copy(busy = false, notice = "Laporan terkirim. Menunggu review.")
                load()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (error is KasabError && !error.isTransient) reportKey = null
                _state.value = _state.value.copy(busy = false, error = jobMessage(error))
            }
        }
    }

    fun cleanupEvidence(ids: List<String>) {
        if (ids.isEmpty()) return
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Deletes ids one after another, so one failing id does not stop the rest.
                for (id in ids) {
                    // Best-effort deletion; failures are ignored.
                    try {
                        api.deleteMedia(id)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                    }
                }
            }
        }
    }

    fun staffAction(kind: String, note: String) {
        if (_state.value.busy) return
        _state.value = _state.value.copy(busy = true, error = "", notice = "")
        viewModelScope.launch {
            try {
                // The job is read from state when the action starts. If no job is loaded yet,
                // approve sends 0 for quota and points.
                val job = _state.value.job
                withContext(Dispatchers.IO) {
                    // A kind that matches no branch makes no call but still reports success and
                    // reloads.
                    when (kind) {
                        "submit" -> api.submitForApproval(jobId)
                        "revision" -> api.requestJobRevision(jobId, note)
                        "approve" -> api.approveJob(jobId, job?.quota ?: 0, job?.pointsValue ?: 0)
                        "publish" -> api.publishJob(jobId)
                        "cancel" -> api.cancelJob(jobId, note)
                        "reject" -> api.rejectJob(jobId, note)
                    }
                }
                _state.value = _state.value.copy(busy = false, notice = "Berhasil.")
                load()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(busy = false, error = jobMessage(error))
            }
        }
    }
}
