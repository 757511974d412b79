package com.welsalor.kasab.feature.onboarding

/** Stamp cache profil member. */
internal suspend fun MemberApi.stampProfileAgain(): String = syncGate.stamp("profile")
