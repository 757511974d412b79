package com.welsalor.kasab.feature.staff

import com.welsalor.kasab.feature.onboarding.OccCategory

/** Daftar okupasi; kosong kalau gagal. */
suspend fun JobBaruViewModel.fetchOccupations(): List<OccCategory> =
    runCatching { memberApi.listOccupations() }.getOrElse { emptyList() }
