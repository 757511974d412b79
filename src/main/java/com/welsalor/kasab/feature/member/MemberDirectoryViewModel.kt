/*
 * Drives a staff member directory. Each filter setter writes a new MemberDirectoryUiState into one
 * StateFlow and then calls load, which fetches the first page using every current filter. Each
 * fetch takes a number from fetchSeq, and only the newest fetch may write rows, error or the
 * loadingMore flag, so a slow reply for an old filter is dropped. loadMore appends the next page
 * through the same fetch using nextToken. Filter choices load once at init, and region children
 * load as each level is picked. approve and reject go through act, which allows one action at a
 * time and then refreshes the list.
 */
package com.welsalor.kasab.feature.member

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.location.RegionRepository
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.feature.admin.AdminApi
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.feature.onboarding.RegionNode
import com.welsalor.kasab.feature.staff.StaffApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Direktori anggota untuk staf — pencarian lewat query, filter status, wilayah, platform,
 * okupasi, peran, gender dan usia, paging berbasis token, plus aksi setujui/tolak.
 */
class MemberDirectoryViewModel(
    private val api: StaffApi,
    private val admin: AdminApi,
    private val memberApi: MemberApi,
    private val regionRepo: RegionRepository,
    initial: MemberFilterArgs = MemberFilterArgs(),
) : ViewModel() {

    // Wilayah awal: hanya level yang diminta argumen yang terisi.
    private val regionOnly = RegionPath(
        province = if (initial.regionLevel == 1) RegionNode(initial.regionId, initial.regionName) else null,
        regency = if (initial.regionLevel == 2) RegionNode(initial.regionId, initial.regionName) else null,
        district = if (initial.regionLevel == 3) RegionNode(initial.regionId, initial.regionName) else null,
        village = if (initial.regionLevel == 4) RegionNode(initial.regionId, initial.regionName) else null,
    )

    /**
     * The initial state checks its arguments. A blank status becomes "pending". A blank platform
     * or occupation id gives an empty set instead of a set holding "". A gender other than "L" or
     * "P" becomes "". An age outside 0..150 becomes -1, which means no age limit; for example,
     * ageFrom 200 is stored as -1.
     */
    private val _state = MutableStateFlow(
        MemberDirectoryUiState(
            status = initial.status.ifBlank { "pending" },
            region = regionOnly,
            platformIds = initial.platformId.takeIf { it.isNotBlank() }?.let { setOf(it) } ?: emptySet(),
            occupationIds = initial.occupationId.takeIf { it.isNotBlank() }?.let { setOf(it) } ?: emptySet(),
            gender = if (initial.gender == "L" || initial.gender == "P") initial.gender else "",
            ageFrom = if (initial.ageFrom in 0..150) initial.ageFrom else -1,
            ageTo = if (initial.ageTo in 0..150) initial.ageTo else -1,
        ),
    )
    /**
     * Exposes the state as a read-only StateFlow, so only this class can replace the state.
     */
    val state: StateFlow<MemberDirectoryUiState> = _state

    /**
     * Increases on every fetch. A fetch keeps its own number and writes results only while that
     * number is still the latest.
     */
    private var fetchSeq = 0
    /**
     * Blocks a second loadMore until the newest fetch finishes.
     */
    private var loadingMore = false

    /**
     * Starts the first page and the lookup lists together, in two separate coroutines.
     */
    init {
        load()
        loadLookups()
    }

    fun setStatus(status: String) {
        if (_state.value.status == status) return
        // Clearing rows makes the next fetch show the spinner, because loading is set only when
        // rows is empty. This stops rows from the old status staying on screen.
        _state.value = _state.value.copy(status = status, rows = emptyList(), nextToken = "")
        load()
    }

    /**
     * Every change starts a new fetch without any debounce. If a newer fetch starts, fetchSeq
     * drops the earlier replies.
     */
    fun setQuery(query: String) {
        _state.value = _state.value.copy(query = query)
        load()
    }

    /**
     * Set node wilayah di [level] (1=provinsi…4=desa) dan kosongkan level di bawahnya.
     * node == null = clear level ini.
     */
    fun selectRegion(level: Int, node: RegionNode?) {
        // Example: picking a regency (level 2) keeps the province, sets the regency and clears
        // district and village. The district and village lists are emptied, but the regency list
        // is kept so the same picker can still show all regencies.
        val s = _state.value
        val next = when (level) {
            1 -> RegionPath(province = node)
            2 -> RegionPath(province = s.region.province, regency = node)
            3 -> RegionPath(province = s.region.province, regency = s.region.regency, district = node)
            else -> RegionPath(
                province = s.region.province, regency = s.region.regency,
                district = s.region.district, village = node,
            )
        }
        // Reset daftar anak level di bawah lalu muat anaknya.
        _state.value = s.copy(
            region = next,
            districts = if (level <= 2) emptyList() else s.districts,
            villages = if (level <= 3) emptyList() else s.villages,
            regencies = if (level == 1) emptyList() else s.regencies,
        )
        // Clearing a level loads nothing, because its child lists were already emptied above; a
        // village (level 4) is the last level and has no children.
        if (node != null && level < 4) loadChildren(level, node.id)
        // Reloads even when a level is cleared, because the region used by the query has changed.
        load()
    }

    /** Multi-select: ketuk ganti keanggotaan id. */
    fun togglePlatform(id: String) {
        if (id.isBlank()) return
        // add returns false when the id is already present, and the id is then removed. For
        // example, {a} toggled with a gives {}, and {a} toggled with b gives {a, b}.
        val set = _state.value.platformIds.toMutableSet().apply { if (!add(id)) remove(id) }
        _state.value = _state.value.copy(platformIds = set)
        load()
    }

    /** Multi-select okupasi: ketuk ganti keanggotaan id. */
    fun toggleOccupation(id: String) {
        val set = _state.value.occupationIds.toMutableSet().apply { if (!add(id)) remove(id) }
        _state.value = _state.value.copy(occupationIds = set)
        load()
    }

    fun clearOccupations() {
        _state.value = _state.value.copy(occupationIds = emptySet())
        load()
    }

    fun toggleRole(id: String) {
        val set = _state.value.roles.toMutableSet().apply { if (!add(id)) remove(id) }
        _state.value = _state.value.copy(roles = set)
        load()
    }

    /** gender: "" = semua, "L", atau "P". */
    fun setGender(gender: String) {
        if (_state.value.gender == gender) return
        _state.value = _state.value.copy(gender = gender)
        load()
    }

    /** ageFrom/ageTo: -1/-1 = semua. */
    fun setAgeBucket(from: Int, to: Int) {
        if (_state.value.ageFrom == from && _state.value.ageTo == to) return
        _state.value = _state.value.copy(ageFrom = from, ageTo = to)
        load()
    }

    /** Reset semua filter lanjutan (kategori/peran/wilayah) + pencarian ke default. */
    fun resetFilters() {
        // Status is kept, but the region lists are emptied because the region path goes back to
        // empty.
        _state.value = _state.value.copy(
            query = "",
            region = RegionPath(),
            platformIds = emptySet(), occupationIds = emptySet(), roles = emptySet(),
            gender = "", ageFrom = -1, ageTo = -1,
            regencies = emptyList(), districts = emptyList(), villages = emptyList(),
        )
        load()
    }

    fun load() = fetch(append = false)

    /**
     * Does nothing when there is no next page. That includes right after a refresh starts, because
     * fetch clears nextToken.
     */
    fun loadMore() {
        if (loadingMore) return
        if (_state.value.nextToken.isEmpty()) return
        loadingMore = true
        fetch(append = true)
    }

    /**
     * The success notice is shown only after the call returns without an exception.
     */
    fun approve(userId: String) = act(userId, "Anggota disetujui.") { admin.approve(userId) }

    fun reject(userId: String, reason: String) =
        act(userId, "Pendaftaran ditolak.") { admin.reject(userId, reason) }

    /** Isi pilihan filter (platform, kategori okupasi, provinsi) sekali di awal. */
    private fun loadLookups() {
        // The three lookups run one after another, and each one falls back to an empty list by
        // itself. The state is written once, after all three have finished.
        viewModelScope.launch {
            val platforms = withContext(Dispatchers.IO) {
                runCatching { memberApi.listPlatforms() }.getOrDefault(emptyList())
            }
            val categories = withContext(Dispatchers.IO) {
                runCatching { memberApi.listOccupations() }.getOrDefault(emptyList())
            }
            // Provinsi (root id "0", level anak "1") sebagai pilihan teratas picker hierarki.
            val provinces = withContext(Dispatchers.IO) {
                runCatching { regionRepo.children("0", "1") }.getOrDefault(emptyList())
            }
            _state.value = _state.value.copy(platforms = platforms, occCats = categories, provinces = provinces)
        }
    }

    /** Muat anak level berikutnya untuk [parentId] (parent di [level]; 1=provinsi…4=desa). */
    private fun loadChildren(level: Int, parentId: String) {
        // The child level is one below the parent. For example, parent level 2 (regency) asks the
        // repository for level "3".
        val childLevel = (level + 1).toString()
        viewModelScope.launch {
            val children = withContext(Dispatchers.IO) {
                runCatching { regionRepo.children(parentId, childLevel) }.getOrDefault(emptyList())
            }
            // Level 3 writes villages.
            _state.value = when (level) {
                1 -> _state.value.copy(regencies = children)
                2 -> _state.value.copy(districts = children)
                else -> _state.value.copy(villages = children)
            }
        }
    }

    private fun act(userId: String, notice: String, block: suspend () -> Unit) {
        // Only one approve or reject can run at a time. A call made while busyId is set is
        // ignored.
        if (_state.value.busyId.isNotEmpty()) return
        _state.value = _state.value.copy(busyId = userId, error = "", notice = "")
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
                _state.value = _state.value.copy(busyId = "", notice = notice)
                // Reloads the first page so the member whose status changed leaves or updates in
                // the list.
                fetch(append = false)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally, instead of being shown
                // as an error.
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(busyId = "", error = message(e))
            }
        }
    }

    private fun fetch(append: Boolean) {
        val seq = ++fetchSeq
        // The spinner shows only when the list is empty. A refresh over existing rows keeps them
        // on screen until the new page replaces them. Their page token is dropped, so no loadMore
        // appends the old filter's next page meanwhile.
        if (!append) _state.value = _state.value.copy(loading = _state.value.rows.isEmpty(), error = "", nextToken = "")
        viewModelScope.launch {
            try {
                // The state is read when the coroutine runs, so it uses the filters that are
                // current at that moment.
                val s = _state.value
                val (rows, next, total) = withContext(Dispatchers.IO) {
                    api.listMembers(
                        status = s.status,
                        query = s.query,
                        pageToken = if (append) s.nextToken else "",
                        regionId = s.region.id(),
                        platformIds = s.platformIds.toList(),
                        occupationIds = s.occupationIds.toList(),
                        roles = s.roles.toList(),
                        gender = s.gender, ageFrom = s.ageFrom, ageTo = s.ageTo,
                    )
                }
                // Example: load takes seq 3, then setQuery takes seq 4. When the reply for seq 3
                // arrives, it is dropped, and only the reply for seq 4 updates the rows.
                if (seq != fetchSeq) return@launch   // abaikan respon usang (filter/status berubah)
                _state.value = _state.value.copy(
                    loading = false, error = "",
                    rows = if (append) _state.value.rows + rows else rows,
                    nextToken = next, total = total,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (seq != fetchSeq) return@launch
                _state.value = _state.value.copy(loading = false, error = message(e))
            } finally {
                // Only the newest fetch frees loadMore. If an older fetch finishes after a newer
                // one has started, loadingMore stays as it is until the newer fetch ends.
                if (seq == fetchSeq) loadingMore = false
            }
        }
    }

    /**
     * Only a KasabError with a message that is not blank is shown as it is. Any other exception
     * gets the generic retry text.
     */
    private fun message(e: Exception): String =
        (e as? KasabError)?.message?.takeIf { it.isNotBlank() } ?: "Terjadi galat. Coba lagi."
}
