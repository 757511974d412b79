/*
 * Wraps the membership AuthService calls sent through ConnectClient: Google or password login,
 * two-factor verification, password changes, step-up re-authentication and logout. Both login
 * paths feed parseLogin. It either stores the returned tokens in SessionManager and then reads the
 * profile status, or returns a challenge id that the caller passes to verifyTwoFactor. Account
 * operations run inside sessions.withAuth, and logout clears the local session even when the
 * server call throws. routeForStatus turns the profile status into a navigation route.
 */
package com.welsalor.kasab.feature.auth

import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.core.network.SessionManager
import org.json.JSONObject

/**
 * Login & 2FA untuk AuthService (LoginPassword/VerifyTwoFactor/GetSecurityStatus +
 * membaca membership.status + logout). Sukses ⇒ setSession.
 */
class AuthApi(
    private val client: ConnectClient,
    private val sessions: SessionManager,
) {
    fun loginGoogle(idToken: String, nonce: String): LoginResult {
        val res = client.call(
            "/membership.v1.AuthService/LoginGoogle",
            JSONObject().put("idToken", idToken).put("nonce", nonce)
                .put("deviceId", sessions.device()),
        )
        return parseLogin(res)
    }

    /**
     * Only the email is trimmed; the password is sent exactly as typed.
     */
    fun loginPassword(email: String, password: String): LoginResult {
        val res = client.call(
            "/membership.v1.AuthService/LoginPassword",
            JSONObject().put("email", email.trim()).put("password", password)
                .put("deviceId", sessions.device()),
        )
        return parseLogin(res)
    }

    /** Reset password via Google — pakai token akun Google sebagai bukti. */
    fun resetPasswordViaGoogle(idToken: String, newPassword: String) {
        client.call(
            "/membership.v1.AuthService/ResetPasswordViaGoogle",
            JSONObject().put("idToken", idToken).put("newPassword", newPassword),
        )
    }

    fun verifyTwoFactor(challengeId: String, code: String): LoginResult.Session {
        val res = client.call(
            "/membership.v1.AuthService/VerifyTwoFactor",
            JSONObject().put("challengeId", challengeId).put("code", code)
                .put("deviceId", sessions.device()),
        )
        // A 2FA response with no session object is raised as an error rather than read as another
        // challenge.
        val s = res.optJSONObject("session") ?: throw KasabError("unknown", "Respons 2FA kosong")
        // Missing token fields are stored as empty strings, because optString returns an empty
        // string for absent keys.
        sessions.setSession(s.optString("accessToken"), s.optString("refreshToken"))
        return LoginResult.Session(res.optString("userId"), profileStatus())
    }

    /**
     * Absent fields become false or an empty string through optBoolean and optString.
     */
    suspend fun securityStatus(): SecurityStatus = sessions.withAuth {
        val r = client.call("/membership.v1.AuthService/GetSecurityStatus", JSONObject())
        SecurityStatus(r.optBoolean("passwordSet"), r.optBoolean("totpEnabled"),
            r.optBoolean("totpRequired"), r.optString("linkedGoogleEmail"))
    }

    /** Ganti password dengan password lama. */
    suspend fun changePassword(oldPassword: String, newPassword: String) = sessions.withAuth {
        client.call(
            "/membership.v1.AuthService/ChangePassword",
            JSONObject().put("oldPassword", oldPassword).put("newPassword", newPassword),
        )
        // Returning Unit makes the block's result Unit instead of the call's JSON response.
        Unit
    }

    /** Set password dengan bukti step-up (header x-step-up). */
    suspend fun setPassword(newPassword: String, stepUp: String) = sessions.withAuth {
        client.call(
            "/membership.v1.AuthService/SetPassword",
            JSONObject().put("password", newPassword),
            mapOf("x-step-up" to stepUp),
        )
        Unit
    }

    /** Bukti step-up via Google re-auth. */
    suspend fun stepUpWithGoogle(idToken: String): String {
        sessions.withAuth {
            client.call("/membership.v1.AuthService/Reauthenticate", JSONObject().put("idToken", idToken))
        }
        // If takeStepUp gives an empty value after Reauthenticate, it is raised as stepup_missing
        // instead of being returned.
        return client.takeStepUp().ifEmpty { throw KasabError("stepup_missing", "Verifikasi Google gagal. Coba lagi.") }
    }

    fun logout() {
        try {
            client.call("/membership.v1.AuthService/Logout", JSONObject().put("deviceId", sessions.device()))
        } finally {
            sessions.logoutLocal()
        }
    }

    private fun parseLogin(res: JSONObject): LoginResult {
        val s = res.optJSONObject("session")
        // A session object takes precedence, so a challenge in the same response is ignored.
        if (s != null) {
            sessions.setSession(s.optString("accessToken"), s.optString("refreshToken"))
            return LoginResult.Session(res.optString("userId"), profileStatus())
        }
        // A response with neither a session nor a challenge is unusable and is reported as
        // KasabError "unknown".
        val ch = res.optJSONObject("challenge") ?: throw KasabError("unknown", "Respons login kosong")
        return LoginResult.Challenge(ch.optString("challengeId"))
    }

    private fun profileStatus(): String = runCatching {
        client.call("/membership.v1.MemberService/GetMyProfile", JSONObject())
            .optJSONObject("profile")?.optString("status").orEmpty()
    }.getOrElse {
        // Transient KasabErrors propagate even though setSession has already stored the tokens. A
        // missing profile or status, or any other failure, yields an empty string, which
        // routeForStatus maps to home.
        if (it is KasabError && it.isTransient) throw it
        ""
    }
}

/** Rute setelah login berdasarkan membership.status. */
fun routeForStatus(status: String): String = when (status) {
    "active" -> "home"
    "incomplete" -> "onboarding"
    "" -> "home" // status kosong (profil tak terbaca) → home
    else -> "status"
}
