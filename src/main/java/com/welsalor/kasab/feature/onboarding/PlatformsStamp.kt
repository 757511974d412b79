package com.welsalor.kasab.feature.onboarding

/** Stamp cache data master untuk daftar platform. */
internal suspend fun MemberApi.platformsStamp(): String = syncGate.stamp("master")
