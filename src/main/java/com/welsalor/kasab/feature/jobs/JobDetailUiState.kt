/*
 * Detail screen state: defaults mean loading, with no job, error or notice.
 */
package com.welsalor.kasab.feature.jobs

data class JobDetailUiState(
    val loading: Boolean = true,
    val job: JobItem? = null,
    val error: String = "",
    val busy: Boolean = false,
    val notice: String = "",
)
