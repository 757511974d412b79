/*
 * Loads a user's social-media accounts, lets them edit one profile URL for each of the five FIELDS
 * platforms, and saves the full account list back. init calls load, which fetches the profile and
 * platform list on ioDispatcher. Accounts on a managed field fill urls/savedUrls, and all other
 * accounts go into keep. setUrl, edit and cancel change only the state flow. save normalizes each
 * field through the companion's normalizeValue/checkUrl, rebuilds the list as keep plus the
 * managed accounts, then updates the repository and invalidates the dashboard. save does nothing
 * until a load has filled platformIds.
 */
package com.welsalor.kasab.feature.sosmed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.feature.onboarding.SocAccount
import com.welsalor.kasab.ui.components.AppFeedback
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository calls run on ioDispatcher, and state is written back on viewModelScope. userId is
 * read only after a successful update, to invalidate that user's dashboard.
 */
class SosmedViewModel(
    private val repository: SosmedRepository,
    private val userId: () -> String,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    sealed interface Normalized {
        data class Ok(val url: String) : Normalized
        data class Err(val message: String) : Normalized
    }

    private val _state = MutableStateFlow(SosmedUiState())
    val state: StateFlow<SosmedUiState> = _state

    /** Non-FIELDS accounts preserved verbatim across save. Resolved once in [load];
     *  replayed on every save. */
    private var keep: List<SocAccount> = emptyList()

    init {
        load()
    }

    fun load() {
        // Replaces the whole state, so reloading discards unsaved edits, editingKey and any
        // errors.
        _state.value = SosmedUiState(loading = true)
        viewModelScope.launch {
            try {
                val (urls, platformIds, preserved) = withContext(ioDispatcher) {
                    val profile = repository.profile()
                    val platforms = repository.platforms()
                    // Platform names are lowercased to match FIELDS keys, so "Instagram" maps to
                    // "instagram". If two platforms share a name, the later id wins. A field with
                    // no matching platform gets "", which fillTotal, missing and save treat as
                    // unavailable.
                    val byName = platforms.associate { it.name.lowercase() to it.id }
                    val pIds = FIELDS.associate { it.key to (byName[it.key] ?: "") }
                    // Accounts on a known field fill its URL; any other account is
                    // preserved verbatim in [keep], not dropped.
                    val urlMap = mutableMapOf<String, String>()
                    val kept = mutableListOf<SocAccount>()
                    for (a in profile.accounts) {
                        val f = FIELDS.firstOrNull { pIds[it.key] == a.platformId }
                        // If two accounts fall on the same field, the later one's URL overwrites
                        // the earlier in urlMap.
                        if (f != null) urlMap[f.key] = a.profileUrl else kept.add(a)
                    }
                    Triple(urlMap.toMap(), pIds, kept.toList())
                }
                // keep is set only on success, so a failed reload leaves the previous preserved
                // accounts in place.
                keep = preserved
                _state.value = _state.value.copy(
                    loading = false,
                    urls = urls,
                    savedUrls = urls,
                    platformIds = platformIds,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of showing up as a
                // load error.
                throw e
            } catch (e: Exception) {
                // Only a KasabError with a non-blank message is shown as is; anything else becomes
                // the generic text.
                _state.value = _state.value.copy(loading = false, error = e.message())
            }
        }
    }

    /**
     * Counts against savedUrls, not urls, so unsaved typing does not change the count. For
     * example, 4 resolved fields with 1 saved blank gives 3.
     */
    fun fillCount(state: SosmedUiState = _state.value): Int = fillTotal(state) - missing(state).size
    /** Only counts FIELDS with a resolved platform id. */
    fun fillTotal(state: SosmedUiState = _state.value): Int = FIELDS.count { (state.platformIds[it.key] ?: "").isNotEmpty() }
    fun missing(state: SosmedUiState = _state.value): List<String> = FIELDS
        .filter { (state.platformIds[it.key] ?: "").isNotEmpty() }
        .filter { (state.savedUrls[it.key] ?: "").isBlank() }
        .map { it.label }
    /**
     * Compares whole maps, so a key present as "" differs from an absent key and counts as dirty.
     */
    fun isDirty(state: SosmedUiState = _state.value): Boolean = state.urls != state.savedUrls

    fun setUrl(key: String, value: String) {
        val s = _state.value
        _state.value = s.copy(
            urls = s.urls + (key to value),
            fieldErrors = s.fieldErrors - key,
            error = "",
        )
    }

    fun edit(key: String) {
        val s = _state.value
        _state.value = s.copy(
            editingKey = key,
            urls = s.urls + (key to (s.savedUrls[key] ?: "")),
            fieldErrors = s.fieldErrors - key,
        )
    }

    fun cancel(key: String) {
        val s = _state.value
        _state.value = s.copy(
            editingKey = null,
            urls = s.urls + (key to (s.savedUrls[key] ?: "")),
            fieldErrors = s.fieldErrors - key,
        )
    }

    fun save() {
        // Ignores taps while a save is in flight, so accounts are not sent twice, and before a load
        // has succeeded (platformIds is filled only then), so an unloaded list never replaces the
        // saved accounts.
        if (_state.value.saving || _state.value.platformIds.isEmpty()) return
        val s = _state.value
        val normalized = mutableMapOf<String, String>()
        val perField = mutableMapOf<String, String>()

        // Always normalize, even when unchanged, so stored values are in canonical
        // form. FIELDS only; a bad value fails the whole save.
        for (f in FIELDS) {
            // A blank field is skipped, so clearing it removes that platform's account on the next
            // save.
            val raw = (s.urls[f.key] ?: "").trim()
            if (raw.isEmpty()) continue
            val (value, problem) = normalizeValue(f, raw)
            if (problem != null) {
                perField[f.key] = problem
                continue
            }
            normalized[f.key] = value
        }
        // All fields are checked before returning, so every bad field gets its own message at
        // once.
        if (perField.isNotEmpty()) {
            _state.value = s.copy(fieldErrors = perField, error = "")
            return
        }

        // Preserved others verbatim, then the managed FIELDS.
        val accounts = keep.toMutableList()
        for (f in FIELDS) {
            val url = normalized[f.key] ?: ""
            if (url.isEmpty()) continue
            val platformId = s.platformIds[f.key] ?: ""
            if (platformId.isEmpty()) {
                perField[f.key] = "Platform ${f.label} tidak tersedia."
                continue
            }
            accounts.add(SocAccount(platformId = platformId, username = lastSegment(url), profileUrl = url))
        }
        if (perField.isNotEmpty()) {
            _state.value = s.copy(fieldErrors = perField, error = "")
            return
        }

        // saving is set synchronously before the launch, so the guard at the top rejects a second
        // tap straight away.
        _state.value = s.copy(saving = true, error = "", fieldErrors = emptyMap())
        viewModelScope.launch {
            try {
                withContext(ioDispatcher) {
                    repository.updateAccounts(accounts)
                    // If invalidation throws, the accounts are already updated, but the catch
                    // still reports an error and savedUrls stays old.
                    repository.invalidateDashboard(userId())
                }
                // savedUrls takes the normalized values that were sent; an edit typed during the
                // save stays unsaved.
                _state.value = _state.value.copy(
                    saving = false,
                    urls = if (_state.value.urls == s.urls) normalized else _state.value.urls,
                    savedUrls = normalized,
                    editingKey = null,
                )
                // savedMessage reads the state just written, so its count reflects the new
                // savedUrls.
                AppFeedback.success(savedMessage())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The duplicate check looks at any exception's raw message, not only KasabError.
                val msg = if (e.message.orEmpty().contains(Regex("sudah dipakai|duplicate|unique", RegexOption.IGNORE_CASE)))
                    "Salah satu akun sudah dipakai akun lain."
                else e.message()
                // urls and savedUrls are left as they were, so the edits stay dirty and can be
                // saved again.
                _state.value = _state.value.copy(saving = false)
                AppFeedback.error(msg)
            }
        }
    }

    fun fieldErrorFor(key: String): String? = _state.value.fieldErrors[key]

    fun fieldPlaceholder(key: String): String? = FIELDS.firstOrNull { it.key == key }?.placeholder

    fun displayHandle(key: String, url: String): String {
        val field = FIELDS.firstOrNull { it.key == key } ?: return url
        val handle = runCatching { URI(url).path.orEmpty().split("/").filter { it.isNotEmpty() }.lastOrNull().orEmpty() }.getOrDefault("")
        if (handle.isEmpty()) return url
        return if (field.handlePrefix) "@${handle.removePrefix("@")}" else handle.removePrefix("@")
    }

    private fun savedMessage(): String {
        val left = missing(_state.value).size
        return if (left == 0) "Tersimpan. Semua akun sosmed sudah lengkap."
        else "Tersimpan. Masih ada $left akun yang belum diisi."
    }

    private fun Exception.message(): String =
        if (this is KasabError && !message.isNullOrBlank()) message.toString() else "Terjadi galat. Coba lagi."

    companion object {
        /**
         * The first domain in each list is used when a URL is rebuilt. A handlePrefix of true puts
         * "@" before a bare handle.
         */
        val FIELDS: List<SocField> = listOf(
            SocField("facebook", "Facebook", listOf("facebook.com", "www.facebook.com", "m.facebook.com", "fb.com"), "https://facebook.com/namakamu", false),
            SocField("youtube", "YouTube", listOf("youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be"), "https://youtube.com/@namakamu", true),
            SocField("instagram", "Instagram", listOf("instagram.com", "www.instagram.com"), "https://instagram.com/namakamu", false),
            SocField("tiktok", "TikTok", listOf("tiktok.com", "www.tiktok.com", "vm.tiktok.com"), "https://www.tiktok.com/@namakamu", true),
            SocField("threads", "Threads", listOf("threads.net", "www.threads.net", "threads.com", "www.threads.com"), "https://threads.net/@namakamu", true),
        )

        fun monogram(key: String): String = when (key) {
            "facebook" -> "F"; "instagram" -> "IG"; "tiktok" -> "TT"; "threads" -> "TH"; "youtube" -> "Y"; else -> "?"
        }

        /**
         * Used with matches, so the whole handle must fit; one containing a space or longer than
         * 64 characters fails.
         */
        private val HANDLE_RE = Regex("[A-Za-z0-9._-]{1,64}")

        /** Turns a profile URL or a bare handle into (url, error); error is null when valid. */
        fun normalizeValue(field: SocField, raw: String): Pair<String, String?> {
            val input = raw.trim()
            if (input.isEmpty()) return "" to null
            // Input that URI cannot parse, such as text with spaces, is not treated as a URL and
            // goes through the handle path.
            val u = runCatching { URI(input) }.getOrNull()
            // "instagram.com/x" has no scheme, so URI gives no host and it is handled as a handle,
            // not a URL.
            val treatAsUrl = u?.scheme != null || u?.host != null
            if (treatAsUrl) {
                // A full URL is kept exactly as typed. It is only checked for scheme and domain
                // and for a non-empty last segment.
                val urlErr = checkUrl(input, field.domains) ?: if (lastSegment(input).isEmpty()) "Nama pengguna kosong." else null
                return if (urlErr != null) input to urlErr else input to null
            }
            val work = input
                .removePrefix("https://").removePrefix("http://").removePrefix("www.")
                .trim().trimStart('@').trim()
                .let {
                    var s = it
                    for (d in field.domains) {
                        if (s.startsWith(d, true) || s.startsWith("www.$d", true)) {
                            // Drop the matched domain whatever its letter case.
                            s = s.substring(if (s.startsWith("www.$d", true)) "www.$d".length else d.length); break
                        }
                    }
                    s
                }
                .trim().trimStart('/')
            if (work.isEmpty()) return "" to "Nama pengguna kosong."
            // The handle is the first segment, cut at any query, fragment or further path.
            val handle = work
                .substringBefore('?').substringBefore('#').substringBefore('/')
                .trimStart('@')
            if (!HANDLE_RE.matches(handle)) return "" to "Gunakan tautan profil atau nama pengguna (tanpa spasi)."
            // A profile path that holds more than the handle (a channel page, an id in the query)
            // is kept whole; only a bare handle is rebuilt.
            if (work.trimStart('@').trimEnd('/') != handle) return "https://${field.domains.first()}/$work".let { it to checkUrl(it, field.domains) }
            val h = if (field.handlePrefix) "@$handle" else handle
            return "https://${field.domains.first()}/$h" to null
        }

        fun checkUrl(raw: String, domains: List<String>): String? {
            // Returns the first problem found, in order: parse, scheme, host, domain; null means
            // valid.
            val url = try { URI(raw) } catch (e: Exception) { return "URL tidak valid (contoh https://...)." }
            val scheme = url.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") return "URL harus http atau https."
            val host = url.host?.lowercase() ?: return "URL tidak valid (contoh https://...)."
            // The lowercased host must equal a listed entry exactly, so a subdomain not in the
            // list fails.
            if (host !in domains) return "Domain harus salah satu: ${domains.joinToString(", ")}."
            return null
        }

        fun lastSegment(raw: String): String = runCatching {
            URI(raw).path.orEmpty().split("/").filter { it.isNotEmpty() }.lastOrNull().orEmpty()
        }.getOrDefault("")
    }
}
