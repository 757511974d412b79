package com.welsalor.kasab

import androidx.compose.runtime.MutableState
import com.welsalor.kasab.core.network.SessionManager
import com.welsalor.kasab.core.network.TokenStore
import com.welsalor.kasab.core.push.PushNotifications
import com.welsalor.kasab.core.push.PushRegistrar
import com.welsalor.kasab.core.reminder.DueReminders
import com.welsalor.kasab.feature.onboarding.MemberApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Boot routing. The session outcome is resolved off the main thread, then:
 * [BootOutcome.Ready] sets the start destination (registering push when there is
 * one) and flips [booted]; [BootOutcome.LoggedOut] only flips [booted];
 * [BootOutcome.Failed] raises [bootError] and leaves [booted] false so the boot
 * can be retried.
 */
suspend fun MainActivity.bootCheck(
    pushRegistrar: PushRegistrar,
    booted: MutableState<Boolean>,
    bootError: MutableState<Boolean>,
    sessions: SessionManager,
    store: TokenStore,
    memberApi: MemberApi,
    startDest: MutableState<String?>,
) {
    if (booted.value) return // already booted; nothing to resolve
    bootError.value = false // clear any prior failure as this attempt begins
    // Route requested by a push notification that opened the app, if any.
    val requested = PushNotifications.routeForOpen(pendingOpen.value, pendingJobId.value, pendingArticleId.value)
    // The session check runs on the IO dispatcher; the state writes below happen only after it
    // returns, back on the caller's context.
    val outcome = withContext(Dispatchers.IO) { bootOutcome(sessions, store, requested, memberApi) }
    when (outcome) {
        is BootOutcome.Ready -> {
            // With a push route pending, start from home; otherwise use the resolved destination.
            startDest.value = if (requested != null) "home" else outcome.dest
            // Registration depends on the resolved destination, not on startDest, so it still runs
            // when a pending push route forces "home".
            if (outcome.dest != null) pushRegistrar.registerAsync()
            // Alarms do not outlive a reboot: re-arm the restored user's stored reminders.
            DueReminders.rescheduleAll(applicationContext)
            booted.value = true
        }
        // startDest is left unchanged here.
        BootOutcome.LoggedOut -> booted.value = true
        // booted stays false, so the guard above lets a later call run the whole check again.
        BootOutcome.Failed -> bootError.value = true // show the retry state
    }
    // Reset the pending push-open values when no route was requested.
    if (requested == null) { pendingOpen.value = null; pendingJobId.value = ""; pendingArticleId.value = "" }
}
