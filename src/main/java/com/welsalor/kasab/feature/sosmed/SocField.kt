package com.welsalor.kasab.feature.sosmed

/**
 * A social-media form field: its platform [key], display [label], accepted [domains] and input
 * [placeholder]. [handlePrefix] marks platforms that take a handle prefix.
 */
data class SocField(
    val key: String,
    val label: String,
    val domains: List<String>,
    val placeholder: String,
    val handlePrefix: Boolean,
)
