/*
 * Reads the "open", "job_id" and "article_id" extras of the launch intent into state flows. It
 * asks for the notification permission, then builds the Compose UI from the shared AppGraph
 * dependencies. The UI first works out a BootOutcome on the IO dispatcher from the stored refresh
 * token, a session refresh and, when no destination was requested, the member profile status.
 * Until that outcome is known, only a loading indicator is drawn. The outcome and the pending
 * flows then feed MainActivityContent, and onNewIntent writes later intents into those same flows.
 */
package com.welsalor.kasab

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.network.SessionManager
import com.welsalor.kasab.core.network.TokenStore
import com.welsalor.kasab.core.push.PushNotifications
import com.welsalor.kasab.feature.auth.routeForStatus
import com.welsalor.kasab.feature.onboarding.MemberApi
import com.welsalor.kasab.ui.components.AppFeedback
import com.welsalor.kasab.ui.theme.KasabTheme
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.danger
import com.welsalor.kasab.ui.theme.primaryDark
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : ComponentActivity() {

    companion object {
        private const val BOOT_TIMEOUT_MS = 20_000L // Cap del arranque en "cargando"; tras esto decide por sesión.
    }

    /**
     * Null means no destination was requested. The boot effect reads this once to choose between
     * the requested route and the route from the profile status.
     */
    internal val pendingOpen = MutableStateFlow<String?>(null)
    /**
     * An empty string, not null, stands for "no job id", because both onCreate and onNewIntent
     * turn a missing extra into "".
     */
    internal val pendingJobId = MutableStateFlow("")
    internal val pendingArticleId = MutableStateFlow("")

    // El resultado del pedido de permiso se ignora.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set before setContent so that the boot effect, which reads pendingOpen.value
        // only once, sees the extra from the launch intent.
        pendingOpen.value = intent?.getStringExtra("open")
        pendingJobId.value = intent?.getStringExtra("job_id") ?: ""
        pendingArticleId.value = intent?.getStringExtra("article_id") ?: ""
        requestNotificationPermission()

        val graph = AppGraph.get(applicationContext)

        setContent {
          KasabTheme {
            MainActivityContent(
                this, graph.sessions, graph.store, graph.memberApi, graph.pushRegistrar, graph.authApi, graph.draftStore,
                graph, graph.regionRepo, graph.jobsApi, graph.adminApi,
            ).invoke()
          }
        }
    }

    /**
     * LoggedOut si no hay refresh token; si hay, refresca acotado a BOOT_TIMEOUT_MS.
     */
    internal suspend fun bootOutcome(
        sessions: SessionManager,
        store: TokenStore,
        requested: String?,
        memberApi: MemberApi,
    ): BootOutcome {
        // This is called before the token check on every boot, so it also runs when
        // there is no session.
        sessions.device()
        return if (store.refreshToken.isNullOrEmpty()) {
            BootOutcome.LoggedOut
        } else {
            // Si vence el cap: Failed si queda refresh token, LoggedOut si no.
            withTimeoutOrNull<BootOutcome>(BOOT_TIMEOUT_MS) {
                try {
                    // A null result wins over a requested destination. For example, an
                    // "open" extra combined with a failed refresh still ends in
                    // LoggedOut.
                    val refreshed = sessions.refreshOrLogout()
                    when {
                        refreshed == null -> BootOutcome.LoggedOut // refresh fallido ⇒ relogueo.
                        requested != null -> BootOutcome.Ready(requested)
                        else -> {
                            // This is reached only when no destination was requested.
                            // The route comes from the profile status through
                            // routeForStatus.
                            val profile = memberApi.getMyProfile(force = true)
                            BootOutcome.Ready(routeForStatus(profile.status))
                        }
                    }
                } catch (e: CancellationException) {
                    // It is rethrown so that the timeout's cancellation reaches
                    // withTimeoutOrNull, which then returns null, instead of being
                    // caught below as Failed.
                    throw e
                } catch (_: Throwable) {
                    // Error: LoggedOut solo si no queda refresh token.
                    if (store.refreshToken.isNullOrEmpty()) BootOutcome.LoggedOut else BootOutcome.Failed
                }
            } ?: if (store.refreshToken.isNullOrEmpty()) BootOutcome.LoggedOut else BootOutcome.Failed
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // After this, getIntent returns the new intent rather than the one the activity was
        // started with.
        setIntent(intent)
        // Only a non-null "open" overwrites pendingOpen, so an intent without it keeps the earlier
        // destination. job_id and article_id are always replaced, with "" when they are absent.
        intent.getStringExtra("open")?.let { pendingOpen.value = it }
        pendingJobId.value = intent.getStringExtra("job_id") ?: ""
        pendingArticleId.value = intent.getStringExtra("article_id") ?: ""
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so no prompt is
        // made below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // This runs on every onCreate, so a permission that was denied is asked for again each
        // time the activity is created.
        if (!granted) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

// Factory yang membuat ViewModel lewat lambda pembuat yang diberikan.
internal fun <VM : ViewModel> vmFactory(build: () -> VM): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        // The cast is unchecked: build() is returned whatever modelClass asks for, so the
        // requested type must match what the lambda builds.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = build() as T
    }

/** Indikator loading selama proses boot. */
@Composable
internal fun BootLoading() {
    // Fills the screen so the spinner sits centred.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** Tampilan saat boot gagal, dengan tombol untuk mencoba lagi. */
@Composable
internal fun BootError(onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(Spacing.lg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The same text is shown for every boot failure, whatever the cause.
        Text("Gagal memuat data. Periksa koneksi lalu coba lagi.")
        // BootError keeps no state; every tap calls onRetry, so repeated taps each start a retry.
        Button(onClick = onRetry, modifier = Modifier.padding(top = Spacing.md)) {
            Text("Coba lagi")
        }
    }
}

/** Cuando AppFeedback publica: se guarda el resultado, vibra si fue ok y se muestra el Snackbar. */
internal suspend fun feedbackEffect(
    haptic: HapticFeedback,
    snackbarHost: SnackbarHostState,
    feedbackOk: MutableState<Boolean>,
) {
    AppFeedback.events.collect { event ->
        feedbackOk.value = event.success
        if (event.success) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // showSnackbar suspends until the snackbar is dismissed, so collect takes the
        // next event only after that. feedbackOk and the haptic are updated as each
        // event is taken.
        snackbarHost.showSnackbar(event.message)
    }
}

/** Snackbar umpan balik: hijau untuk hasil ok, merah untuk galat. */
@Composable
internal fun FeedbackSnackbar(data: SnackbarData, feedbackOk: State<Boolean>) {
    Snackbar(data, containerColor = if (feedbackOk.value) primaryDark else danger)
}

/**
 * After boot: goes to the start route that boot chose, then to a destination that a notification
 * asked for (while signed in), once each.
 */
internal fun navigationEffect(
    nav: NavHostController,
    activity: MainActivity,
    open: State<String?>,
    openJobId: State<String>,
    openArticleId: State<String>,
    startDest: MutableState<String?>,
    booted: State<Boolean>,
) {
    if (!booted.value) return
    startDest.value?.let { dest ->
        startDest.value = null
        nav.navigate(dest) { popUpTo("login") { inclusive = true } }
    }
    if (AppGraph.get(activity).client.accessToken.isEmpty()) return
    val route = PushNotifications.routeForOpen(open.value, openJobId.value, openArticleId.value) ?: return
    activity.pendingOpen.value = null
    activity.pendingJobId.value = ""
    activity.pendingArticleId.value = ""
    nav.navigate(route)
}
