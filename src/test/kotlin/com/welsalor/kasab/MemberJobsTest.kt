/*
 * Drives a member's job flows end to end against the KasabStubServer that setUp starts and
 * tearDown stops. Each test launches MainActivity through Host and signs in through the Compose
 * UI. Steps that would take many taps go through the app's own API objects from AppGraph inside
 * runBlocking instead. session() swaps the stored login between member and admin, so a test must
 * end that block signed in as the member before it returns to the UI. Alarms and posted
 * notifications are read, fired and cancelled through Robolectric shadows of AlarmManager and
 * NotificationManager.
 */
package com.welsalor.kasab

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.calendar.ScheduleEntry
import com.welsalor.kasab.core.reminder.DueReminders
import com.welsalor.kasab.feature.auth.LoginResult
import java.util.UUID
import kasab.stub.KasabStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(KasabTestRunner::class)
class MemberJobsTest {
    /**
     * The empty rule owns no activity: each test launches its own through Host or
     * ActivityScenario, and the rule finds whatever Compose content is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: KasabStubServer
    /**
     * A getter rather than a stored value, so it is resolved again on each access within the
     * current test's application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val graph get() = AppGraph.get(app)

    @Before fun setUp() {
        // The server is started per test and stopped in tearDown, so no state carries over between
        // tests.
        server = Host.start()
        // Without this grant the app could not post the notifications that titles() and the alarm
        // test read back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    @After fun tearDown() = server.stop()

    @Test fun theDashboardShowsTheServerCountsAndTheSosmedNotice() {
        Host.launch()
        compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
        compose.awaitText("Lengkapi akun sosmed")
        // The seed: two jobs the member may take, nothing taken yet, a 10-point bonus.
        compose.waitUntil(15_000) { node("Tersedia").contains("2") }
        // Checks the card's whole text list in order: each count follows its label, so 2
        // available, 0 pending and 0 done.
        assertEquals(listOf("Job", "2", "Tersedia", "0", "Pending", "0", "Selesai"), node("Tersedia"))
        compose.awaitText("10")
        // The missing accounts are also posted as a local reminder.
        compose.waitUntil(15_000) { titles().contains("Lengkapi akun sosmed") }
        compose.tap("Buka Sosmed")
        compose.awaitText("Tautan akun media sosial Anda")
    }

    @Test fun thePortalListsTwoJobsAndATakenOneMovesToPending() {
        val scenario = Host.launch()
        compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
        // The test waits for exactly one clickable "Tersedia" node so that the tap below hits the
        // dashboard card and no other node.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Tersedia") and hasClickAction()).fetchSemanticsNodes().size == 1 }
        compose.tap("Tersedia")
        // A job with a client shows under "client — title".
        compose.awaitText(INSTAGRAM_JOB, substring = true)
        compose.awaitText(SURVEY_JOB)
        // The Bandung job is in the seed, but it must not be offered in this member's list.
        assertTrue(compose.onAllNodesWithText(BANDUNG_JOB, substring = true).fetchSemanticsNodes().isEmpty())
        compose.tap(SURVEY_JOB)
        compose.tap("Ambil job")
        compose.awaitText("Job berhasil diambil.")
        compose.awaitText("Pekerjaan saya")
        // The open portal keeps its list until pulled; the portal opened anew shows the move.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Tersedia") and hasClickAction()).fetchSemanticsNodes().size == 1 }
        compose.tap("Tersedia")
        compose.awaitText("Pending (1)")
        compose.onNode(hasText("Pending (1)") and hasClickAction()).performClick()
        compose.awaitText(SURVEY_JOB)
        // Of the two seeded jobs, one is taken, so one remains available.
        compose.waitUntil(15_000) { node("Tersedia (1)").isNotEmpty() }
    }

    @Test fun aReportNeedsANoteAndIsSentWithTwoPhotos() {
        // The job screen opens straight away, with no taps through the dashboard or portal.
        val scenario = signedInWithTakenJob(INSTAGRAM_JOB_ID)
        compose.awaitText("Laporan kerja")
        // Neither note nor photo: the server's check answers, and the form stays.
        compose.tap("Kirim laporan")
        compose.awaitText("Catatan laporan wajib diisi.")
        compose.tap("Tambah foto")
        // Must come right after the "Tambah foto" tap, because answerPicker answers the activity
        // that the tap started for a result.
        scenario.answerPicker("satu.png")
        // The upload status appears asynchronously; on a timeout, awaitOrDump lists every text on
        // screen so that a failure shows what was there instead.
        awaitOrDump("Foto 1: terunggah")
        compose.tap("Tambah foto")
        scenario.answerPicker("dua.png")
        awaitOrDump("Foto 2: terunggah")
        compose.type("Catatan laporan", "Sudah diunggah ke feed.")
        compose.tap("Kirim laporan")
        compose.awaitText("Laporan terkirim. Menunggu review.")
        compose.awaitText("Menunggu review")
    }

    @Test fun anApprovedReportShowsInThePointsBalanceAndLedger() {
        Host.launch()
        compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
        compose.awaitText("Ringkasan kegiatan dan tautan cepat")
        runBlocking {
            // Each request gets a newly generated random string, so no two calls in a test share
            // that value.
            val assignmentId = graph.jobsApi.takeJob(SURVEY_JOB_ID, UUID.randomUUID().toString())
            // The report carries a note, an empty second text and no photos.
            graph.jobsApi.submitReport(assignmentId, "Survei sudah diisi.", "", emptyList(), UUID.randomUUID().toString())
            // A staff account approves it as the review screen does, then the member is back.
            session(Host.ADMIN, Host.ADMIN_PASSWORD)
            // listReviewQueue answers a pair whose first part is the queue; single() fails unless
            // exactly one item matches this assignment.
            val item = graph.jobsApi.listReviewQueue().first.single { it.assignmentId == assignmentId }
            graph.jobsApi.approveReport(item.assignmentId, "")
            session(Host.MEMBER, Host.MEMBER_PASSWORD)
        }
        compose.waitUntil(15_000) { node("Poin Saya").isNotEmpty() }
        compose.tap("Poin Saya")
        // The seeded 10-point bonus plus the 50 from the approved report gives 60, and the ledger
        // shows the +50 row for the survey job.
        compose.awaitText("60 poin")
        compose.awaitText("+50")
        compose.awaitText(SURVEY_JOB)
    }

    @Test fun aDueAlarmPostsTheReminderWhoseTapOpensTheJob() {
        // use closes this first scenario once scheduling is done, so the activity launched later
        // from the notification is the only one left.
        Host.launch().use {
            compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
            compose.awaitText("Ringkasan kegiatan dan tautan cepat")
            val assignment = runBlocking { graph.jobsApi.takeJob(SURVEY_JOB_ID, UUID.randomUUID().toString()) }
            // Work that starts in three hours and is due in four days gets all three reminders.
            val now = System.currentTimeMillis()
            runBlocking {
                // The entry carries the assignment, the job id, the title, a start three hours
                // ahead (now + 10,800,000 ms) and a due time four days ahead.
                DueReminders.schedule(app, ScheduleEntry(assignment, SURVEY_JOB_ID, SURVEY_JOB, now + 3 * HOUR, now + 4 * DAY))
            }
        }
        val alarmManager = app.getSystemService(AlarmManager::class.java)!!
        val alarms = shadowOf(alarmManager).scheduledAlarms
        assertEquals(3, alarms.size)
        // The alarm's time has come: its broadcast reaches the receiver.
        app.sendBroadcast(shadowOf(alarms.first().operation).savedIntent)
        // The broadcast is only delivered once the main looper runs; then the receiver posts its
        // notification.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString("android.title") == "Pengingat pekerjaan" }
        assertEquals("1 jam lagi waktunya mulai: $SURVEY_JOB", posted.extras.getCharSequence("android.text").toString())
        // A reboot drops the alarms; the boot that restores the session arms them again.
        alarms.forEach { alarmManager.cancel(it.operation!!) }
        // The activity starts from the very intent that the notification's tap would send.
        ActivityScenario.launch<MainActivity>(shadowOf(posted.contentIntent).savedIntent)
        compose.awaitText("Pekerjaan saya")
        compose.awaitText(SURVEY_JOB)
        assertEquals(3, shadowOf(alarmManager).scheduledAlarms.size)
    }

    @Test fun withTheServerStoppedTheDashboardAndThePortalShowTheirCache() {
        val scenario = Host.launch()
        compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
        compose.awaitText("Ringkasan kegiatan dan tautan cepat")
        // One job ended (its report refused), one at work, one new job open: each list has a row.
        runBlocking {
            val ended = graph.jobsApi.takeJob(SURVEY_JOB_ID, UUID.randomUUID().toString())
            graph.jobsApi.submitReport(ended, "Survei sudah diisi.", "", emptyList(), UUID.randomUUID().toString())
            graph.jobsApi.takeJob(INSTAGRAM_JOB_ID, UUID.randomUUID().toString())
            session(Host.ADMIN, Host.ADMIN_PASSWORD)
            graph.jobsApi.rejectReport(ended, "Bukti kurang.")
            // draftJob answers the new job's id, which then goes through submitForApproval and
            // approveJob in that order.
            val open = graph.staffApi.draftJob(NEW_JOB)
            graph.jobsApi.submitForApproval(open)
            graph.jobsApi.approveJob(open, 5, 50)
            session(Host.MEMBER, Host.MEMBER_PASSWORD)
        }
        scenario.reopen("dashboard")
        // Both seeded jobs are now taken, so the new job is the only one available and the count
        // is 1.
        compose.waitUntil(15_000) { node("Tersedia").contains("1") }
        compose.tap("Tersedia")
        compose.awaitText(NEW_JOB)
        // From here on no request can reach the server, so every screen below must be drawn from
        // what the app stored earlier.
        server.stop()
        // A notification's tap opens a new dashboard, which paints its cache; so does the portal.
        scenario.reopen("dashboard")
        compose.waitUntil(15_000) { node("Tersedia").contains("1") }
        compose.awaitText("10")
        compose.tap("Tersedia")
        compose.awaitText(NEW_JOB)
        // Pending holds the Instagram job still at work, and Selesai holds the survey whose report
        // was refused.
        compose.onNode(hasText("Pending (1)") and hasClickAction()).performClick()
        compose.awaitText(INSTAGRAM_JOB, substring = true)
        compose.onNode(hasText("Selesai (1)") and hasClickAction()).performClick()
        compose.awaitText(SURVEY_JOB)
    }

    /**
     * Either returns once the text shows, or turns the timeout into an AssertionError that keeps
     * the timeout as its cause and lists the texts of the nodes the matcher returns.
     */
    private fun awaitOrDump(text: String) = try {
        compose.awaitText(text)
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        val shown = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() } }
        throw AssertionError("'$text' not shown; shown: $shown", e)
    }

    /** The texts of the clickable node that shows [text]; empty while there is none. */
    private fun node(text: String): List<String> = compose.onAllNodes(hasText(text) and hasClickAction())
        .fetchSemanticsNodes().firstOrNull()
        ?.config?.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }
        ?.map { it.text }.orEmpty()

    /**
     * Notifications posted without a title appear in this list as null.
     */
    private fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title") }

    /** Signs in, takes [jobId] through the app's API, and opens the job as a notification's tap does. */
    private fun signedInWithTakenJob(jobId: String): ActivityScenario<MainActivity> {
        Host.launch().use {
            compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
            compose.awaitText("Ringkasan kegiatan dan tautan cepat")
            runBlocking { graph.jobsApi.takeJob(jobId, UUID.randomUUID().toString()) }
        }
        // The extras open=job and job_id name the job, the same keys a push payload uses in the
        // notification tests.
        return Host.launch("open" to "job", "job_id" to jobId)
    }

    /**
     * Changes which account the app's later API calls run as, since the graph keeps the session
     * that the login answers.
     */
    private fun session(email: String, password: String) {
        // The login stores the session it answers.
        assertTrue(graph.authApi.loginPassword(email, password) is LoginResult.Session)
    }

    private companion object {
        const val INSTAGRAM_JOB = "Bagikan kampanye Jakarta Bersih di Instagram"
        const val INSTAGRAM_JOB_ID = "abd8b151-ee5e-4665-b43a-c7a7dd38429e"
        const val SURVEY_JOB = "Isi survei minat pelatihan digital"
        const val SURVEY_JOB_ID = "b137d207-32c5-4798-95c0-93f3b6e2c40a"
        const val BANDUNG_JOB = "Liputan kerja bakti warga Coblong"
        const val NEW_JOB = "Survei pasar Tebet"
        /**
         * 3,600,000 ms; DAY is 24 of these, 86,400,000 ms.
         */
        const val HOUR = 60 * 60 * 1000L
        const val DAY = 24 * HOUR
    }
}
