package com.welsalor.kasab.feature.sosmed

/** UI snapshot for the social-media screen. */
data class SosmedUiState(
    val loading: Boolean = true,
    val error: String = "",
    val saving: Boolean = false,
    /** URL per key (form state). */
    val urls: Map<String, String> = emptyMap(),
    /** Persisted URL per key. */
    val savedUrls: Map<String, String> = emptyMap(),
    /** Platform id per key. */
    val platformIds: Map<String, String> = emptyMap(),
    /** Key currently in edit mode, or null. */
    val editingKey: String? = null,
    /** Key -> per-field error. */
    val fieldErrors: Map<String, String> = emptyMap(),
)
