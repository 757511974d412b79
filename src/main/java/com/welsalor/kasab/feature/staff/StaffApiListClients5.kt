package com.welsalor.kasab.feature.staff

/** Stamp cache klien. */
suspend fun StaffApi.stampClients(): String = syncGate.stamp("clients")
