package com.welsalor.kasab.feature.staff

/** Stamp cache klien. */
internal suspend fun StaffApi.listClients(): String = syncGate.stamp("clients")
