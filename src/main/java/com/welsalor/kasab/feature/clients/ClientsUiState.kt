/*
 * Immutable state of the client list screen, with its query, rows and next token; loading starts
 * true before any rows arrive.
 */
package com.welsalor.kasab.feature.clients

import com.welsalor.kasab.feature.staff.ClientItem

data class ClientsUiState(
    val loading: Boolean = true,
    val error: String = "",
    val query: String = "",
    val rows: List<ClientItem> = emptyList(),
    val nextToken: String = "",
)
