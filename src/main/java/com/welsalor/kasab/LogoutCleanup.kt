package com.welsalor.kasab

import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.push.PushRegistrar
import com.welsalor.kasab.core.push.SosmedReminder
import com.welsalor.kasab.feature.onboarding.ProfileDraftStore
import com.welsalor.kasab.ui.image.clearImageCaches
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared logout cleanup. Each step is isolated with runCatching so a failure in
 * one never stops the others or the navigation:
 *
 *   • push-token unregistration
 *   • profile draft
 *   • cached data (all of it purged)
 *   • SOSMED reminder state
 *   • image caches
 *
 * Finally navigates to `login` on the main thread, clearing the back stack.
 */
suspend fun MainActivity.logoutCleanup(
    pushRegistrar: PushRegistrar,
    draftStore: ProfileDraftStore,
    graph: AppGraph,
    nav: NavHostController,
) {
    // Each Result is discarded, so a failed step is silently skipped and no step reports an error.
    runCatching { pushRegistrar.unregisterNow() }
    runCatching { draftStore.clear() }
    runCatching { graph.cacheStore.purgeAll() }
    runCatching { SosmedReminder.clear(applicationContext) }
    runCatching { clearImageCaches(applicationContext) }
    // Navigation must run on the main thread; the steps above run on whatever dispatcher the
    // caller uses.
    withContext(Dispatchers.Main) {
        // popUpTo(0) with inclusive empties the whole back stack, so Back cannot reach earlier
        // screens.
        nav.navigate("login") { popUpTo(0) { inclusive = true } }
    }
}
