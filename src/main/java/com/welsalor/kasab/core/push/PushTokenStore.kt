/*
 * Keeps one push token in a SecurePrefs file under a fixed key; each read and write of token goes
 * straight to that file.
 */
package com.welsalor.kasab.core.push

import android.content.Context
import com.welsalor.kasab.core.security.SecurePrefs

/**
 * Simpan token FCM terakhir secara lokal di SecurePrefs.
 */
class PushTokenStore(context: Context) {

    private val prefs = SecurePrefs.open(context, FILE_NAME)

    /**
     * Nothing is cached in memory, so PushRegistrar sees a new value at once; a null token makes
     * its register and unregister calls return false.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN)
        set(value) = prefs.putString(KEY_TOKEN, value)

    private companion object {
        const val FILE_NAME = "kasab_push"
        const val KEY_TOKEN = "fcm_token"
    }
}
