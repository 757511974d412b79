package com.welsalor.kasab.feature.onboarding

/** Stamp cache profil member. */
internal suspend fun MemberApi.stampProfile(): String = syncGate.stamp("profile")
