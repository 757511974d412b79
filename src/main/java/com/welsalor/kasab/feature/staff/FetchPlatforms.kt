package com.welsalor.kasab.feature.staff

import com.welsalor.kasab.feature.onboarding.PlatformEntry

/** Daftar platform; kosong kalau gagal. */
suspend fun JobBaruViewModel.fetchPlatforms(): List<PlatformEntry> =
    runCatching { memberApi.listPlatforms() }.getOrElse { emptyList() }
