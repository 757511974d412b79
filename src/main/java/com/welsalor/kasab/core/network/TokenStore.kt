package com.welsalor.kasab.core.network

import android.content.Context
import com.welsalor.kasab.core.security.SecurePrefs

/**
 * Penyimpan sesi. Refresh token & device id disimpan di [SecurePrefs]
 * (penyimpanan terenkripsi), bukan SharedPreferences biasa.
 */
class TokenStore(context: Context) {

    /**
     * Every read and write of the session goes through this one encrypted file.
     */
    private val prefs = SecurePrefs.open(context, FILE_NAME)

    /** Refresh token disimpan terenkripsi. Access token disimpan di
     * [ConnectClient] (memori). */
    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH)
        set(value) = prefs.putString(KEY_REFRESH, value)

    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE)
        set(value) = prefs.putString(KEY_DEVICE, value)

    /**
     * Only the refresh token is removed. The device id survives logout and session loss.
     */
    fun clear() {
        prefs.remove(KEY_REFRESH)
    }

    private companion object {
        const val FILE_NAME = "kasab_session"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_DEVICE = "device_id"
    }
}
