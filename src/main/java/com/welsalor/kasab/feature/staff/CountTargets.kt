package com.welsalor.kasab.feature.staff

import kotlin.Pair

// belong-to: JobBaruViewModel
internal suspend fun JobBaruViewModel.runTargetCount(targets: List<Pair<String, String>>): Long =
    runCatching { staffApi.previewTargets(targets) }.getOrDefault(-1L)
