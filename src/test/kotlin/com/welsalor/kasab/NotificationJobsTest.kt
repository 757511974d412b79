/*
 * Checks the notification inbox and push handling. eventsForTheMember builds two server events
 * through the app's API classes: the member's report approved and an article published. openInbox
 * then signs the member in through the UI and opens the inbox, where tests check the unread count
 * both on screen and through notificationApi. The push tests hand a RemoteMessage to
 * KasabMessagingService and launch MainActivity with the posted notification's tap intent to see
 * which screen opens. Each login replaces the session the graph holds, so the order of login calls
 * decides whose API calls follow.
 */
package com.welsalor.kasab

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.push.KasabMessagingService
import com.welsalor.kasab.feature.articles.ArticleInput
import com.welsalor.kasab.feature.auth.LoginResult
import kasab.stub.KasabStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Issue 12: the notifications inbox and push, driven like a user against the stand-in server. */
@RunWith(KasabTestRunner::class)
class NotificationJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: KasabStubServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val graph get() = AppGraph.get(app)
    private val home = "Ringkasan kegiatan dan tautan cepat"
    /**
     * The same job id is taken by the member and named in push payloads.
     */
    private val surveyJob = "b137d207-32c5-4798-95c0-93f3b6e2c40a"
    private val reportApproved = "Laporan disetujui: +50 poin"
    private val articleNew = "Artikel baru: Jadwal pelatihan anggota"

    @Before fun setUp() {
        server = Host.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    @After fun tearDown() = server.stop()

    private fun login(email: String, password: String) =
        graph.authApi.loginPassword(email, password) as LoginResult.Session

    /** The member's report approved and an article published, through the app's own API classes. */
    private fun eventsForTheMember() = runBlocking {
        login(Host.MEMBER, Host.MEMBER_PASSWORD)
        // Each request gets its own fixed string ("take-1", "report-1", "article-1" and so on), so
        // no two calls share one.
        val assignment = graph.jobsApi.takeJob(surveyJob, "take-1")
        graph.jobsApi.submitReport(assignment, "Survei sudah saya isi.", "", emptyList(), "report-1")
        login(Host.ADMIN, Host.ADMIN_PASSWORD)
        graph.jobsApi.approveReport(assignment, "")
        val article = graph.articlesApi.createArticle(
            ArticleInput("Jadwal pelatihan anggota", "Pelatihan bulan ini.", "Pelatihan dimulai Senin.", "1", "", emptyList()),
            "article-1",
        )
        // The summary answered by submitForReview carries the version that publish must be given.
        val submitted = graph.articlesApi.submitForReview(article, 1, "submit-1")
        // Publishing runs under ADMIN2, a different staff account from ADMIN, which created and
        // submitted the article.
        login(Host.ADMIN2, Host.ADMIN2_PASSWORD)
        graph.articlesApi.publish(article, submitted.summary.version, "publish-1")
        // Logging out here leaves the app signed out, so openInbox can sign in through the UI.
        graph.authApi.logout()
    }

    private fun openInbox() {
        Host.launch()
        compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
        compose.awaitText("Notifikasi") // the dashboard's actions show once it has loaded
        compose.tap("Notifikasi")
        compose.awaitText(reportApproved)
    }

    @Test fun eventsOnTheServerShowInTheInboxWithTheirUnreadCount() {
        eventsForTheMember()
        openInbox()
        compose.awaitText(articleNew)
        // Two unread: the report approval and the new article.
        compose.awaitText("2 belum dibaca")
    }

    @Test fun tappingANotificationMarksItRead() {
        eventsForTheMember()
        openInbox()
        compose.onNode(hasText(reportApproved) and hasClickAction()).performClick()
        compose.awaitText("1 belum dibaca")
        compose.awaitText("Sudah dibaca")
        // The server's own count must also drop from 2 to 1, not only the label.
        compose.waitUntil(15_000) { runBlocking { graph.notificationApi.getUnreadCount() } == 1 }
    }

    @Test fun markAllReadClearsTheCount() {
        eventsForTheMember()
        openInbox()
        compose.onNodeWithText("Tandai semua dibaca").performClick()
        // Passes only once no text containing "belum dibaca" remains on screen.
        compose.awaitGone("belum dibaca", substring = true)
        compose.waitUntil(15_000) { runBlocking { graph.notificationApi.getUnreadCount() } == 0 }
    }

    /** Hands [data] to the messaging service as FCM would and returns the intent of the posted notification's tap. */
    private fun push(vararg data: Pair<String, String>): Intent {
        // Each pair becomes a data entry of the message; no notification part is set.
        val message = RemoteMessage.Builder("kasab@fcm.googleapis.com").apply { data.forEach { (k, v) -> addData(k, v) } }.build()
        // The service is created through Robolectric's lifecycle, and onMessageReceived runs on
        // this thread before the notification is looked up.
        Robolectric.buildService(KasabMessagingService::class.java).create().get().onMessageReceived(message)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single() fails unless exactly one notification was posted; each push test starts with
        // none and pushes once.
        val notification = manager.allNotifications.single()
        return shadowOf(notification.contentIntent).savedIntent
    }

    @Test fun aPushTapOpensTheJobItNames() {
        login(Host.MEMBER, Host.MEMBER_PASSWORD)
        val tap = push("open" to "job", "job_id" to surveyJob, "title" to "Job baru")
        ActivityScenario.launch<MainActivity>(tap)
        compose.awaitText("Isi survei singkat (10 menit)", substring = true)
    }

    @Test fun aReviewPushOpensTheReviewQueueForStaff() {
        login(Host.ADMIN, Host.ADMIN_PASSWORD)
        val tap = push("open" to "review", "job_id" to surveyJob, "title" to "Laporan baru menunggu review")
        ActivityScenario.launch<MainActivity>(tap)
        compose.awaitText("Antrean Review")
    }

    @Test fun aPushWithAMalformedJobIdOpensHome() {
        login(Host.MEMBER, Host.MEMBER_PASSWORD)
        // A job id shaped like a path must not open a job screen; the tap lands on the dashboard
        // instead.
        val tap = push("open" to "job", "job_id" to "../admin", "title" to "Job baru")
        ActivityScenario.launch<MainActivity>(tap)
        compose.awaitText(home)
    }

    /** Whether the stand-in server holds a push device under [token]. */
    private fun serverHasDevice(token: String): Boolean {
        // Reads the server's private state and its devices map by reflection, and checks the map
        // while holding the state's lock.
        val state = KasabStubServer::class.java.getDeclaredField("state").apply { isAccessible = true }.get(server)
        val devices = state.javaClass.getDeclaredField("devices").apply { isAccessible = true }.get(state) as Map<*, *>
        return synchronized(state) { devices.containsKey(token) }
    }

    @Test fun aTokenFromTheServiceIsRegisteredAtSignInAndRemovedAtLogout() {
        // The token reaches the service while nobody is signed in; it is only expected on the
        // server after the sign-in below.
        Robolectric.buildService(KasabMessagingService::class.java).create().get().onNewToken("fcm-token-1")
        Host.launch()
        compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
        compose.awaitText(home)
        compose.waitUntil(15_000) { serverHasDevice("fcm-token-1") }
        // The profile button is found by the label of its click action, not by any shown text.
        compose.onNode(androidx.compose.ui.test.SemanticsMatcher("profile action") {
            it.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick)?.label == "Buka profil"
        }).performClick()
        compose.awaitText("Keluar")
        compose.tap("Keluar")
        compose.awaitText("Masuk dengan email")
        compose.waitUntil(15_000) { !serverHasDevice("fcm-token-1") }
    }
}
