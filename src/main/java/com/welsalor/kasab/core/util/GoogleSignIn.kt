/*
 * Requests a Google ID token through Credential Manager, tied to a fresh nonce. A random UUID is
 * hashed, the hash goes into the request, and the token is returned paired with that same hash.
 * Any credential that isn't a Google ID token ends in a KasabError.
 */
package com.welsalor.kasab.core.util

import android.content.Context

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.welsalor.kasab.core.network.KasabError

import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gets a Google ID token plus the SHA-256 hex of the nonce sent with the request. */
object GoogleSignIn {
    suspend fun idToken(context: Context): Pair<String, String> {
        // A new UUID on each call gives every request its own nonce; only its hash leaves this
        // method.
        val rawNonce = UUID.randomUUID().toString()
        val hashedNonce = sha256Hex(rawNonce)
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .setNonce(hashedNonce)
            .build()
        // The credential request runs on the IO dispatcher.
        val result = withContext(Dispatchers.IO) {
            val credentialManager = CredentialManager.create(context)
            val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
            credentialManager.getCredential(context, request)
        }
        val credential = result.credential
        // Any other credential type falls through to the KasabError below.
        if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            return GoogleIdTokenCredential.createFrom(credential.data).idToken to hashedNonce
        }
        throw KasabError("invalid", "Kredensial Google tidak valid.")
    }

    /**
     * Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a", so the 32-byte digest
     * becomes 64 characters.
     */
    private fun sha256Hex(raw: String): String = MessageDigest.getInstance("SHA-256")
        .digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }
}
