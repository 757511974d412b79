package com.welsalor.kasab.core.security

import android.content.Context
import android.util.Base64
import java.security.SecureRandom

/**
 * Kunci cipher SQLCipher: passphrase 32-byte acak, dibuat sekali per
 * pemasangan, lalu disimpan terenkripsi lewat [SecurePrefs] (kunci di Android Keystore).
 * Tak pernah di-hardcode dan tak pernah sama antar-pemasangan.
 */
object DbPassphrase {
    private const val PREFS = "kasab_db_secure"
    private const val KEY = "sqlcipher_passphrase"
    private const val SIZE = 32 // 256-bit

    fun get(context: Context): ByteArray {
        val secure = SecurePrefs.open(context.applicationContext, PREFS)
        secure.getString(KEY)?.let { saved ->
            runCatching { Base64.decode(saved, Base64.NO_WRAP) }
                .getOrNull()
                ?.takeIf { it.size == SIZE }
                ?.let { return it }
        }
        // A stored passphrase that can't be read is kept, never replaced: the database it opens
        // would be lost for good.
        check(!secure.contains(KEY)) { "Passphrase DB tersimpan tidak dapat dibaca" }
        val fresh = ByteArray(SIZE).also { SecureRandom().nextBytes(it) }
        secure.putString(KEY, Base64.encodeToString(fresh, Base64.NO_WRAP))
        return fresh
    }
}
