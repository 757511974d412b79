package com.welsalor.kasab.core.network

object ApiConfig {
    const val BASE_URL = "https://kasab.example"
    const val CONNECT_PROTOCOL_VERSION = "1"
    /**
     * Sent as `x-app-version` on every envelope call.
     */
    val APP_VERSION: String = "0.1.19"
}
