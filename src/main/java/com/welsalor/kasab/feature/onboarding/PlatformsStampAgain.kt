package com.welsalor.kasab.feature.onboarding

/** Stamp cache data master untuk daftar platform. */
internal suspend fun MemberApi.platformsStampAgain(): String = syncGate.stamp("master")
