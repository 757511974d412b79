/*
 * Reads the "open", "job_id" and "article_id" extras of the launch intent into state flows. It
 * asks for the notification permission, then builds the Compose UI from the shared AppGraph
 * dependencies. The UI first works out a BootOutcome on the IO dispatcher from the stored refresh
 * token, a session refresh and, when no destination was requested, the member profile status.
 * Until that outcome is known, only a tinted placeholder is drawn. The outcome and the pending
 * flows then feed rememberBootGate and MainContent, and onNewIntent writes later intents into
 * those same flows.
 */
package com.welsalor.kasab

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.feature.auth.routeForStatus
import com.welsalor.kasab.feature.onboarding.OnboardingViewModel
import com.welsalor.kasab.ui.components.AppFeedback
import com.welsalor.kasab.ui.theme.KasabTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : ComponentActivity() {

    private companion object {
        const val BOOT_TIMEOUT_MS = 20_000L // Cap del arranque en "cargando"; tras esto decide por sesión.
    }

    /**
     * Null means no destination was requested. The boot effect reads this once to choose between
     * the requested route and the route from the profile status.
     */
    private val pendingOpen = MutableStateFlow<String?>(null)
    /**
     * An empty string, not null, stands for "no job id", because both onCreate and onNewIntent
     * turn a missing extra into "".
     */
    private val pendingJobId = MutableStateFlow("")
    private val pendingArticleId = MutableStateFlow("")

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
        val store = graph.store
        val sessions = graph.sessions
        val memberApi = graph.memberApi
        val authApi = graph.authApi
        val adminApi = graph.adminApi
        val jobsApi = graph.jobsApi
        val regionRepo = graph.regionRepo
        val draftStore = graph.draftStore
        val pushRegistrar = graph.pushRegistrar

        // Factory simple a partir de una lambda.
        fun <T : ViewModel> vmFactory(create: () -> T): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <M : ViewModel> create(modelClass: Class<M>): M = create() as M
            }

        setContent {
          KasabTheme {
            val haptic = LocalHapticFeedback.current
            val snackbarHost = remember { SnackbarHostState() }
            // Si la última acción fue ok; se actualiza junto con cada aviso.
            var feedbackOk by remember { mutableStateOf(true) }
            // Cuando AppFeedback publica: se guarda el resultado, vibra si fue ok y se muestra el Snackbar.
            LaunchedEffect(haptic, snackbarHost) {
                AppFeedback.events.collect { event ->
                    feedbackOk = event.success
                    if (event.success) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // showSnackbar suspends until the snackbar is dismissed, so collect takes the
                    // next event only after that. feedbackOk and the haptic are updated as each
                    // event is taken.
                    snackbarHost.showSnackbar(event.message)
                }
            }

            // Ruteo cold-start: destino resuelto una vez al arrancar la app.
            // Si viene el extra "open" se usa ese destino; si no, se decide por sesión.
            var boot by remember { mutableStateOf<BootOutcome?>(null) }
            // Keyed on Unit, so it runs once while this composition lives. requested is captured
            // at that moment, so an "open" extra that arrives later through onNewIntent does not
            // change the boot outcome.
            LaunchedEffect(Unit) {
                val requested = pendingOpen.value
                // LoggedOut si no hay refresh token; si hay, refresca acotado a BOOT_TIMEOUT_MS.
                val outcome: BootOutcome = withContext(Dispatchers.IO) {
                    // This is called before the token check on every boot, so it also runs when
                    // there is no session.
                    sessions.device()
                    if (store.refreshToken.isNullOrEmpty()) {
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
                                        val profile = memberApi.getMyProfile(refresh = true)
                                        BootOutcome.Ready(profile.status.routeForStatus())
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
                // This is assigned after withContext has returned to the composition's dispatcher.
                // Changing boot from null swaps the placeholder for the gate and main content.
                boot = outcome
            }

            Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                when (val b = boot) {
                    null -> {
                        // Cargando sesión: plantilla estática sin navegación.
                        Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primary.copy(alpha = 0.05f)))
                    }
                    else -> {
                        // This is only reached once boot is non-null. seedToken is taken from the
                        // outcome through shortcutToken.
                        val gate = rememberBootGate(
                            store = store,
                            scope = rememberCoroutineScope(),
                            seedToken = b.shortcutToken(),
                            boot = b,
                            pendingOpen = pendingOpen,
                            pendingJobId = pendingJobId,
                            authApi = authApi,
                            draftStore = draftStore,
                        )
                        MainContent(
                            sessions = sessions, store = store, memberApi = memberApi, pushRegistrar = pushRegistrar,
                            authApi = authApi, draftStore = draftStore, graph = graph, regionRepo = regionRepo,
                            jobsApi = jobsApi, adminApi = adminApi, snackbarHost = snackbarHost,
                            onboardingStart = "settings", bootGate = gate,
                            onLoggedIn = { vmFactory { OnboardingViewModel(memberApi) } },
                        )
                    }
                }
                // Host del Snackbar de feedback, sobre todo el contenido.
                SnackbarHost(hostState = snackbarHost, modifier = Modifier.fillMaxSize())
            }
          }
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
