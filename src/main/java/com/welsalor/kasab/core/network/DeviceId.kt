package com.welsalor.kasab.core.network

import java.util.UUID

/**
 * Stable per-install device id, sent as `x-device-id`. A fresh id is minted
 * only when nothing was persisted.
 */
class DeviceId(private val store: TokenStore) {

    /** Persisted id, or a freshly minted one (also persisted). Stable thereafter. */
    fun get(): String = store.deviceId ?: UUID.randomUUID().toString().also { store.deviceId = it }
}
