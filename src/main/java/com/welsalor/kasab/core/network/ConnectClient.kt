/*
 * Sends JSON POST calls to procedure paths under the base URL and either returns the parsed reply
 * or throws KasabError. Each call adds protocol, version and client-type headers, and adds the
 * bearer token and device id when they are non-empty. Callers set accessToken and deviceId; every
 * response can record an x-step-up value, which takeStepUp later hands out and clears. getBytes
 * and putBytes move raw bytes at absolute URLs without the JSON envelope. Redirects are not
 * followed.
 */
package com.welsalor.kasab.core.network

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Envelope JSON Connect-RPC client:
 * POST `{BASE_URL}{procedure}` with JSON body, `Connect-Protocol-Version`,
 * bearer + `x-device-id` when set, declared app headers.
 */
class ConnectClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) {
    /**
     * An empty string means no authorization header is sent; call copies it into a local, so one
     * request uses a single value.
     */
    @Volatile var accessToken: String = ""
    @Volatile var deviceId: String = ""

    /** Last value of the `x-step-up` response header. */
    @Volatile var lastStepUp: String = ""
        private set

    /**
     * Returns the stored value and resets it to empty, so each step-up value is handed out once; a
     * response without the header keeps the previous value.
     */
    fun takeStepUp(): String = lastStepUp.also { lastStepUp = "" }

    fun call(procedure: String, body: JSONObject, headers: Map<String, String> = emptyMap()): JSONObject {
        val req = Request.Builder()
            .url(ApiConfig.BASE_URL + procedure)
            .post(body.toString().toRequestBody(JSON))
            .header("Content-Type", "application/json")
            .header("Connect-Protocol-Version", ApiConfig.CONNECT_PROTOCOL_VERSION)
            .header("x-app-version", ApiConfig.APP_VERSION)
            .header("x-client-type", "android")
        val token = accessToken
        if (token.isNotEmpty()) req.header("authorization", "Bearer $token")
        val device = deviceId
        if (device.isNotEmpty()) req.header("x-device-id", device)
        // Caller headers go last and use header(), so they replace any default of the same name
        // set above.
        headers.forEach { (k, v) -> req.header(k, v) }

        http.newCall(req.build()).execute().use { res ->
            res.header("x-step-up")?.let { lastStepUp = it }
            val text = res.body?.string().orEmpty()
            // A blank or unparseable body becomes an empty object instead of throwing.
            val json = runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) }
                .getOrDefault(JSONObject())
            // For example, a 503 with an empty body throws code "http_503", which isTransient
            // treats as transient; a JSON error body gives its own code, or "unknown" if it has
            // none.
            if (res.code !in 200..299) {
                if (json.length() == 0) {
                    throw KasabError("http_${res.code}", "Server membalas ${res.code}. Coba lagi nanti.")
                }
                throw KasabError(json.optString("code", "unknown"), json.optString("message", "Terjadi galat"))
            }
            // A successful reply with a blank body returns an empty JSONObject.
            return json
        }
    }

    /** Raw binary GET (no JSON envelope). Capped by declared and actual length. */
    fun getBytes(url: String, maxBytes: Long = MAX_IMAGE_BYTES): ByteArray {
        val req = Request.Builder().url(url).get().build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw KasabError("http_${res.code}", "Gambar gagal dimuat (${res.code}).")
            val body = res.body ?: throw KasabError("empty", "Gambar kosong.")
            // contentLength() is -1 when the length is not declared, so this check passes and the
            // size check after reading decides.
            if (body.contentLength() > maxBytes) throw KasabError("too_large", "Gambar terlalu besar.")
            val bytes = body.bytes()
            // Catches bodies with no declared length or a declared length smaller than the real
            // size.
            if (bytes.size > maxBytes) throw KasabError("too_large", "Gambar terlalu besar.")
            return bytes
        }
    }

    /** Direct binary PUT (outside the JSON envelope). */
    fun putBytes(url: String, bytes: ByteArray, contentType: String) {
        val req = Request.Builder()
            .url(url)
            .put(bytes.toRequestBody(contentType.toMediaType()))
            .build()
        // Only the status code decides success; the response body is never read.
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw KasabError("http_${res.code}", "Unggah gagal (${res.code}).")
        }
    }

    private companion object {
        /**
         * Default getBytes cap: 6,291,456 bytes, which is 6 × 1024 × 1024.
         */
        const val MAX_IMAGE_BYTES = 6_291_456L
        val JSON = "application/json".toMediaType()
    }
}
