package com.welsalor.kasab.core.network

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Penjaga sesi. Memutuskan kapan token di-refresh & bagaimana me-retry panggilan.
 *
 * Semua refresh di-serialisasi lewat [refreshLock]: saat N panggilan paralel sama-sama
 * mendapat 401 (access token kedaluwarsa), tepat SATU panggilan merotasi refresh token —
 * sisanya memakai ulang access baru hasilnya.
 */
class SessionManager(
    private val client: ConnectClient,
    private val store: TokenStore,
    private val deviceId: DeviceId,
) {
    /** Dipanggil saat sesi benar-benar berakhir — pemanggil pulang ke login. */
    var onUnauthorized: (() -> Unit)? = null

    /** device_id selalu sama per install — di-cache di sini. */
    @Volatile private var cachedDevice: String? = null

    private val refreshLock = Mutex()

    fun device(): String {
        // Only an empty client deviceId is filled in; one already set is left unchanged.
        val d = cachedDevice ?: deviceId.get().also { cachedDevice = it }
        if (client.deviceId.isEmpty()) client.deviceId = d
        return d
    }

    fun setSession(access: String, refresh: String) {
        client.accessToken = access
        store.refreshToken = refresh
    }

    /**
     * Rotasi refresh token. Dipanggil [withAuth] dengan access yang gagal sebagai [stale];
     * bila access saat ini sudah berbeda, panggilan lain telah merotasinya dan hasil itu dipakai.
     *
     * Error yang bukan transient mencabut sesi & me-log-out pemanggil. Gangguan transient
     * (jaringan, 5xx, timeout) hanya dilempar tanpa menyentuh sesi/refresh token, biarkan
     * pemanggil retry di lain waktu. Rotasi lewat [store] hanya terjadi di dalam lock.
     */
    suspend fun refreshOrLogout(stale: String? = null): String? = refreshLock.withLock {
        // Panggilan lain sudah merotasi sementara kita menunggu → pakai access baru-nya.
        val current = client.accessToken
        // Another caller rotated while this one waited on the lock, so its token is reused. An
        // empty access token never counts as rotated.
        if (current.isNotEmpty() && current != stale) return@withLock current
        val refresh = store.refreshToken
        if (refresh == null) {
            onUnauthorized?.invoke()
            return@withLock null
        }
        try {
            val res = client.call(
                "/membership.v1.AuthService/RefreshSession",
                JSONObject().put("deviceId", device()).put("refreshToken", refresh),
            )
            // Thrown inside the try, so an empty response goes through the same catch as a server
            // error.
            val s = res.optJSONObject("session") ?: throw KasabError("unknown", "Respons refresh kosong")
            val access = s.optString("accessToken")
            if (access.isEmpty()) throw KasabError("unknown", "Respons refresh kosong")
            client.accessToken = access
            val newRefresh = s.optString("refreshToken")
            // If the response has no new refresh token, the stored one is kept.
            if (newRefresh.isNotEmpty()) store.refreshToken = newRefresh
            access
        } catch (e: KasabError) {
            // Error non-transient → sesi dicabut. Gangguan transient (timeout/5xx/jaringan)
            // → lempar saja: JANGAN hapus refresh token atau log-out paksa.
            if (!e.isTransient) {
                // Both tokens are dropped before onUnauthorized runs. The error is rethrown in
                // every case, so the caller still sees it.
                client.accessToken = ""
                store.clear()
                onUnauthorized?.invoke()
            }
            throw e
        }
    }

    /**
     * Jalankan [block] dengan access token. Bila gagal autentikasi, rotasi refresh token lalu
     * ulangi SEKALI. [staleToken] = token yang dipakai attempt pertama, agar token yang sudah
     * dirotasi panggilan lain dipakai ulang alih-alih memaksa rotasi sendiri.
     */
    suspend fun <T> withAuth(block: () -> T): T {
        // Read before block runs, so refreshOrLogout can tell whether another call has already
        // replaced this token.
        val staleToken = client.accessToken // token yang dipakai attempt ini
        return try {
            block()
        } catch (e: KasabError) {
            if (!e.isUnauthenticated) throw e
            refreshOrLogout(staleToken)
                ?: throw KasabError("unauthenticated", "Sesi berakhir, masuk lagi.")
            // Retried only once. A second unauthenticated error goes to the caller without another
            // refresh.
            block()
        }
    }

    /** Bersihkan sesi lokal pada logout. */
    fun logoutLocal() {
        // Unlike a failed refresh, this does not call onUnauthorized.
        client.accessToken = ""
        store.clear()
    }
}
