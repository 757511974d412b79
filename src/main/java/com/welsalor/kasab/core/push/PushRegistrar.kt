package com.welsalor.kasab.core.push

import com.welsalor.kasab.core.network.NotificationApi
import com.welsalor.kasab.core.network.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Daftar/cabut token push ke backend. Token disimpan lokal lewat [onRegistered],
 * dihapus lewat [onUnregistered]. [registerAsync]/[registerNow] membaca token tersimpan
 * lalu mendaftarkannya ke backend; [unregisterNow] mencabutnya di backend.
 */
class PushRegistrar(
    private val api: NotificationApi,
    private val sessions: SessionManager,
    private val tokenStore: PushTokenStore,
    private val scope: CoroutineScope,
    private val appVersion: String,
) {

    /** Simpan token lokal (tanpa menyentuh jaringan). */
    fun onRegistered(installationId: String) {
        tokenStore.token = installationId
    }

    /** Hapus token lokal bila sama dengan yang dicabut. */
    fun onUnregistered(installationId: String) {
        // The token is cleared only on a match, so a late callback for an older token cannot wipe
        // a newer one.
        if (tokenStore.token == installationId) tokenStore.token = null
    }

    /** Daftarkan di latar. */
    fun registerAsync() {
        // The result is discarded, and a failure is not retried here.
        scope.launch { registerNow() }
    }

    /**
     * Daftarkan token tersimpan ke backend. Return false kalau belum ada token lokal
     * atau panggilan gagal; true saat diterima backend.
     */
    suspend fun registerNow(): Boolean {
        val token = tokenStore.token ?: return false
        // Any exception from registerDevice becomes false.
        return runCatching {
            api.registerDevice(token, sessions.device(), appVersion)
            true
        }.getOrDefault(false)
    }

    /**
     * Cabut perangkat di backend. Return false kalau belum ada token lokal atau
     * panggilan gagal; true kalau cabutan diterima. Token lokal tidak diubah.
     */
    suspend fun unregisterNow(): Boolean {
        val token = tokenStore.token ?: return false
        // The local token is kept, so registerNow can register it again later.
        return runCatching { api.unregisterDevice(token) }.isSuccess
    }
}
