/*
 * Holds request header constants and a base URL that a system property can override.
 */
package com.welsalor.kasab.core.network

object ApiConfig {
    val BASE_URL: String get() = System.getProperty("kasab.baseUrl") ?: "https://kasab.example"
    const val CONNECT_PROTOCOL_VERSION = "1"
    val APP_VERSION: String = "0.1.19"
}
