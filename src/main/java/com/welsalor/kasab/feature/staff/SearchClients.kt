package com.welsalor.kasab.feature.staff

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// belong-to: JobBaruViewModel
internal suspend fun JobBaruViewModel.runClientSearch(seq: Int, query: String, onResult: (List<ClientItem>) -> Unit) {
    val rows = withContext(Dispatchers.IO) {
        // A failed lookup yields an empty list; only the pair's first element is used.
        runCatching { staffApi.listClients(query).first }.getOrDefault(emptyList())
    }
    // Only deliver results of the latest search
    if (seq == clientSearchSeq) {
        onResult(rows)
    }
}
