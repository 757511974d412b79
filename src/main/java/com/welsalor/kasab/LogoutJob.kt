package com.welsalor.kasab

import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.push.PushRegistrar
import com.welsalor.kasab.core.push.SosmedReminder
import com.welsalor.kasab.feature.auth.AuthApi
import com.welsalor.kasab.feature.onboarding.ProfileDraftStore
import com.welsalor.kasab.ui.image.clearImageCaches
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Alur logout yang berurutan:
 *   1) lepas pendaftaran perangkat untuk push,
 *   2) cabut token di server, lalu
 *   3) bersihkan sisa-sisa lokal & arahkan ke layar masuk.
 *
 * Error tiap langkah ditelan di sini: kalau ada yang gagal, pengguna tetap
 * diarahkan ke layar login.
 */
internal class LogoutJob(
    private val pushRegistrar: PushRegistrar,
    private val authApi: AuthApi,
    private val draftStore: ProfileDraftStore,
    private val graph: AppGraph,
    private val activity: MainActivity,
    private val nav: NavHostController,
) {
    /**
     * Each step is wrapped in runCatching, so a failure, such as no network for the server logout,
     * does not stop the later cleanup steps or the final navigation to login.
     */
    suspend fun run() {
        runCatching { pushRegistrar.unregisterNow() }
        runCatching { authApi.logout() }
        runCatching { draftStore.clear() }
        runCatching { graph.cacheStore.purgeAll() }
        runCatching { SosmedReminder.clear(activity.applicationContext) }
        runCatching { clearImageCaches(activity.applicationContext) }
        // NavHostController must be used on the main thread. The cleanup steps above may run on
        // another dispatcher.
        withContext(Dispatchers.Main) {
            // popUpTo(0) with inclusive clears the whole back stack, so Back cannot return to a
            // signed-in screen.
            nav.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }
}
