/*
 * Sends user-administration RPCs through SessionManager.withAuth, with optional extra request
 * headers. requestStepUp must run first: it reauthenticates with the password, ignores the
 * response body and then takes the token that ConnectClient kept from that call. The caller holds
 * that token and passes it into each role-changing method, and stepUpHeader attaches it. Nothing
 * here stores or reuses the token between calls.
 */
package com.welsalor.kasab.feature.admin

import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.core.network.SessionManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Aksi manajemen admin/supervisor via Kasab Connect. Aksi mengikat jabatan wajib
 * step-up (`x-step-up`): [UserAdminApi.requestStepUp] dulu (verifikasi sandi via
 * AuthService/Reauthenticate → token one-shot di ConnectClient), lalu berikan
 * token ke create/appoint dst.
 */
class UserAdminApi(
    private val client: ConnectClient,
    private val sessions: SessionManager,
) {
    private suspend fun authed(
        procedure: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject = sessions.withAuth { client.call(procedure, body, headers) }

    /** Step-up reauth — sandi → token `x-step-up` one-shot (takeStepUp). */
    suspend fun requestStepUp(password: String): String {
        // An empty password is rejected locally, so no Reauthenticate request is sent.
        if (password.isEmpty()) {
            throw KasabError("password_required", "Masukkan kata sandi akun Anda untuk melanjutkan.")
        }
        authed("/membership.v1.AuthService/Reauthenticate", JSONObject().put("password", password))
        // The token comes from the client, not from the JSON reply, so this must directly follow
        // the Reauthenticate call.
        val token = client.takeStepUp()
        // An empty token means the reauthentication left nothing to take, which is reported as a
        // distinct error code.
        if (token.isEmpty()) {
            throw KasabError("stepup_missing", "Verifikasi ulang gagal. Coba lagi.")
        }
        return token
    }

    /** Angkat admin baru berdasarkan email. */
    suspend fun createAdmin(email: String, stepUp: String) {
        authed(
            "/membership.v1.UserAdminService/CreateAdmin",
            JSONObject().put("email", email),
            stepUpHeader(stepUp),
        )
    }

    suspend fun revokeAdmin(userId: String, stepUp: String) {
        authed(
            "/membership.v1.UserAdminService/RevokeAdmin",
            JSONObject().put("userId", userId),
            stepUpHeader(stepUp),
        )
    }

    /** Tunjuk supervisor: [provinceIds] (id wilayah) → scope type REGION. */
    suspend fun appointSupervisor(userId: String, provinceIds: List<String>, stepUp: String) {
        val scopes = JSONArray()
        // Each province id becomes one REGION scope, so ["11","12"] sends two scope objects. An
        // empty list sends an empty scopes array.
        for (p in provinceIds) {
            scopes.put(JSONObject().put("type", "SCOPE_TYPE_REGION").put("refId", p))
        }
        authed(
            "/membership.v1.UserAdminService/AppointSupervisor",
            JSONObject().put("userId", userId).put("scopes", scopes),
            stepUpHeader(stepUp),
        )
    }

    suspend fun revokeSupervisor(userId: String, stepUp: String) {
        authed(
            "/membership.v1.UserAdminService/RevokeSupervisor",
            JSONObject().put("userId", userId),
            stepUpHeader(stepUp),
        )
    }

    /**
     * The token is forwarded exactly as given, with no check here.
     */
    private fun stepUpHeader(token: String) = mapOf("x-step-up" to token)
}
