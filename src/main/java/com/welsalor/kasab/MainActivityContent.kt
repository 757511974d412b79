package com.welsalor.kasab

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.location.RegionRepository
import com.welsalor.kasab.core.network.SessionManager
import com.welsalor.kasab.core.network.TokenStore
import com.welsalor.kasab.core.push.PushRegistrar
import com.welsalor.kasab.feature.admin.AdminApi
import com.welsalor.kasab.feature.auth.AuthApi
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.feature.onboarding.ProfileDraftStore
import com.welsalor.kasab.ui.theme.appBackground

/**
 * Pembungkus luar: permukaan layar penuh berwarna latar aplikasi, lalu konten utama di dalamnya.
 */
internal class MainActivityContent(
    private val activity: MainActivity,
    private val sessions: SessionManager,
    private val store: TokenStore,
    private val memberApi: MemberApi,
    private val pushRegistrar: PushRegistrar,
    private val authApi: AuthApi,
    private val draftStore: ProfileDraftStore,
    private val graph: AppGraph,
    private val regionRepo: RegionRepository,
    private val jobsApi: JobsApi,
    private val adminApi: AdminApi,
) {
    /**
     * Compose calls this on every recomposition, so it stays a plain pass-through that creates no
     * state.
     */
    @Composable
    fun invoke() {
        // fillMaxSize makes the app background fill the whole window behind MainContent, even
        // where MainContent draws nothing.
        Surface(modifier = Modifier.fillMaxSize(), color = appBackground) {
            // Arguments are passed by position, so their order must match MainContent's parameter
            // list.
            MainContent(activity, sessions, store, memberApi, pushRegistrar, authApi, draftStore, graph, regionRepo, jobsApi, adminApi)
        }
    }
}
