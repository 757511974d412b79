/*
 * Closed set of onboarding navigation targets, so a `when` over them can be exhaustive.
 */
package com.welsalor.kasab.feature.onboarding

sealed interface OnboardingNav {
    data object None : OnboardingNav
    data object Status : OnboardingNav
}
