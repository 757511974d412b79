/*
 * Passes profile, platform-catalog and account-update calls straight to the member API and deletes
 * a user's cached dashboard entry; it keeps no state of its own.
 */
package com.welsalor.kasab.feature.sosmed

import com.welsalor.kasab.core.cache.CacheStore
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.feature.onboarding.MyProfile
import com.welsalor.kasab.feature.onboarding.PlatformEntry
import com.welsalor.kasab.feature.onboarding.SocAccount

/** Production [SosmedRepository] backed by [MemberApi] and the local [CacheStore]. */
class ApiSosmedRepository(
    private val memberApi: MemberApi,
    private val cache: CacheStore,
) : SosmedRepository {

    override suspend fun profile(): MyProfile = memberApi.getMyProfile()

    override suspend fun platforms(): List<PlatformEntry> = memberApi.listPlatforms()

    override suspend fun updateAccounts(accounts: List<SocAccount>) {
        // The API result is not used, and any exception it throws reaches the caller.
        memberApi.updateMyAccounts(accounts)
    }

    override suspend fun invalidateDashboard(userId: String) {
        // An empty userId leaves the cache untouched; any other id deletes that dashboard entry.
        if (userId.isNotEmpty()) cache.dashboard.delete(userId)
    }
}
