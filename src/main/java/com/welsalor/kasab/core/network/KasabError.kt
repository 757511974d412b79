package com.welsalor.kasab.core.network

import java.util.UUID

/** Connect-RPC error envelope (`{code, message}`). */
class KasabError(val code: String, message: String) : Exception(message) {

    /**
     * Compares the envelope code only. A bare HTTP 401 surfaces as "http_401" instead.
     */
    val isUnauthenticated: Boolean get() = code == "unauthenticated"

    /** Transport/transient faults, among them Connect's outage and timeout codes. */
    val isTransient: Boolean
        get() = code == "unknown" || code == "unavailable" || code == "deadline_exceeded" || (code.startsWith("http_") && code != "http_400" && code != "http_401" && code != "http_403")
}

/** A fresh idempotency key per logical user action. */
fun newIdempotencyKey(): String = UUID.randomUUID().toString()
