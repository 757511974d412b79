package com.welsalor.kasab.feature.sosmed

import com.welsalor.kasab.feature.onboarding.MyProfile
import com.welsalor.kasab.feature.onboarding.PlatformEntry
import com.welsalor.kasab.feature.onboarding.SocAccount

/**
 * Data seam for the member social-media screen. [ApiSosmedRepository] backs production.
 */
interface SosmedRepository {
    /** Drop the cached member dashboard for [userId]. */
    suspend fun invalidateDashboard(userId: String)
    /** Platform catalog. */
    suspend fun platforms(): List<PlatformEntry>
    /** Member profile. */
    suspend fun profile(): MyProfile
    /** Write back the member's accounts. */
    suspend fun updateAccounts(accounts: List<SocAccount>)
}
