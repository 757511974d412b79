/*
 * Encrypts string values with a single AES-GCM key kept in Android Keystore and stores them as
 * Base64 text in a private SharedPreferences file. open wraps a named file. putString encrypts,
 * then writes. getString reads, then decrypts. Both fetch the key through loadKey, which creates
 * it on first use. Every instance uses the same key alias, so every file is sealed with the same
 * key. KEY_LOCK serialises key creation and each read or write against the others.
 */
package com.welsalor.kasab.core.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.edit
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Penyimpan nilai ringan (mis. passphrase DB) dengan enkripsi berbasis
 * Android Keystore (AES-GCM). Isi plain tidak ditulis ke disk dalam keadaan
 * tak dienkripsi.
 *
 * Tiap entri disimpan sebagai Base64( iv(12B) || ciphertext+tag ).
 */
class SecurePrefs private constructor(private val prefs: SharedPreferences) {

    /**
     * A missing entry and one that fails to decrypt (bad Base64, short blob, wrong key or tag
     * mismatch) both return null; use contains to tell them apart.
     */
    fun getString(key: String): String? {
        val raw = prefs.getString(key, null) ?: return null
        return synchronized(KEY_LOCK) {
            runCatching { decrypt(raw) }.getOrNull()
        }
    }

    /**
     * A null value deletes the entry instead of storing an encrypted empty marker.
     */
    fun putString(key: String, value: String?) {
        synchronized(KEY_LOCK) {
            if (value == null) {
                prefs.edit { remove(key) }
                return
            }
            // A failed encryption is thrown, so no caller goes on with a value that was not saved.
            val blob = encrypt(value)
            prefs.edit { putString(key, blob) }
        }
    }

    /**
     * Checks only that a raw entry exists, whether or not it can still be decrypted.
     */
    fun contains(key: String): Boolean = prefs.contains(key)

    fun remove(key: String) {
        prefs.edit { remove(key) }
    }

    // --- enkripsi ---

    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, loadKey())
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // cipher.iv is the fresh IV chosen during init; putting it first lets decrypt split it off
        // again by position.
        val combined = cipher.iv + ciphertext
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    private fun decrypt(raw: String): String {
        val combined = Base64.decode(raw, Base64.NO_WRAP)
        // A blob of IV_SIZE bytes or fewer holds no ciphertext at all, so it is rejected before
        // the cipher is set up.
        require(combined.size > IV_SIZE) { "blob terlalu pendek" }
        val iv = combined.copyOfRange(0, IV_SIZE)
        val ciphertext = combined.copyOfRange(IV_SIZE, combined.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV and the 128-bit tag length must match what encrypt produced; doFinal checks the
        // tag and throws if it does not match.
        cipher.init(Cipher.DECRYPT_MODE, loadKey(), GCMParameterSpec(TAG_BITS, iv))
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    /**
     * The lock makes the look-up-then-generate step atomic, so two callers cannot each generate a
     * key under the same alias.
     */
    private fun loadKey(): SecretKey = synchronized(KEY_LOCK) {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey) ?: run {
            val keyGen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE,
            )
            // The key is limited to GCM with no padding, matching TRANSFORMATION; any other mode
            // would fail at init.
            keyGen.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(KEY_SIZE_BITS)
                    .build(),
            )
            keyGen.generateKey()
        }
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "kasab_secure_key"
        private const val KEY_SIZE_BITS = 256
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128

        // Pembuatan kunci pertama kali harus atomik lintas instance SecurePrefs
        // (semua instance memakai kunci Keystore yang sama).
        private val KEY_LOCK = Any()

        fun open(context: Context, fileName: String): SecurePrefs {
            val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            return SecurePrefs(prefs)
        }
    }
}
