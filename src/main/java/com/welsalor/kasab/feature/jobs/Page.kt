package com.welsalor.kasab.feature.jobs

/** One page of a token-paginated collection. */
data class Page<T>(
    val items: List<T>,
    val nextToken: String,
    val total: Long,
)
