package com.welsalor.kasab.feature.staff

/**
 * Only the first component of listClients' result is returned; the rest is dropped, and failures
 * propagate.
 */
suspend fun JobBaruViewModel.fetchClients(): List<ClientItem> = staffApi.listClients("").first
