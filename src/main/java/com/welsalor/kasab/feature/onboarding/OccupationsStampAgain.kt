package com.welsalor.kasab.feature.onboarding

/** Stamp cache data master untuk daftar okupasi. */
internal suspend fun MemberApi.occupationsStampAgain(): String = syncGate.stamp("master")
