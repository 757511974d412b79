/*
 * Drives the staff side of jobs as the admin: creating a job, publishing it through approval,
 * paging the staff list and reviewing a member's report. Setup that is not under test goes
 * straight through the app's StaffApi and JobsApi inside runBlocking, and draftJob below makes
 * plain drafts the same way. The member's side runs through memberJobs, a second client with its
 * own login, and outcomes are checked from that member's view.
 */
package com.welsalor.kasab

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.cache.SyncGate
import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.SessionManager
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.auth.AuthApi
import com.welsalor.kasab.feature.jobs.JobsApi
import com.welsalor.kasab.feature.staff.StaffApi
import java.time.Duration
import java.time.Instant
import kasab.stub.KasabStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(KasabTestRunner::class)
class StaffJobsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: KasabStubServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val graph get() = AppGraph.get(app)

    @Before fun setUp() { server = Host.start() }
    @After fun tearDown() = server.stop()

    private fun signInAdmin(): ActivityScenario<MainActivity> {
        val scenario = Host.launch()
        compose.signIn(Host.ADMIN, Host.ADMIN_PASSWORD)
        // The Job Review entry, not the home summary that the other test classes wait for, marks
        // that the admin's home has loaded.
        compose.awaitText("Job Review")
        return scenario
    }

    // Dialogs don't scroll: their controls are used where they stand.
    private fun typeInDialog(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    private fun openStaffJobs() {
        compose.tap("Job Review")
        compose.awaitText("Perlu tindakan")
    }

    /** The member's own session, as the job detail view model's JobsApi holds it on the member's phone. */
    private fun memberJobs(): JobsApi {
        // A fresh ConnectClient and SessionManager log the member in apart from the admin's client
        // in AppGraph; they reuse the app's store and device id.
        val client = ConnectClient()
        val sessions = SessionManager(client, graph.store, graph.deviceId)
        AuthApi(client, sessions).loginPassword(Host.MEMBER, Host.MEMBER_PASSWORD)
        // The subject lambda reads the access token each time it is called, so it gives the
        // member's subject from the login above.
        return JobsApi(client, sessions, graph.cacheStore, SyncGate(client, sessions)) { Roles.subject(client.accessToken) }
    }

    @Test fun theAdminCreatesAJobAndFindsItInTheStaffList() {
        val scenario = signInAdmin()
        openStaffJobs()
        // The create control is an icon, so it is found by its content description.
        compose.onNodeWithContentDescription("Buat job").performClick()
        compose.awaitText("Pilih kategori")
        compose.type("Judul", "Bersihkan Kali Ciliwung")
        compose.type("Deskripsi", "Ikut kerja bakti dan kirim fotonya.")

        compose.tap("+ Lampiran")
        scenario.answerPicker("lampiran.png")
        // The picked file shows up in the form as a reference that starts with jobmedia:.
        compose.awaitText("jobmedia:", substring = true)

        compose.tap("+ Kategori baru")
        typeInDialog("Nama kategori", "Kerja bakti")
        typeInDialog("Poin bawaan", "30")
        compose.press("Simpan")
        // The dialog closes once the category is saved; its own field already shows the name.
        compose.awaitGone("Nama kategori", timeoutMillis = 30_000)
        compose.awaitText("Kerja bakti")

        compose.tap("Dinas Lingkungan Hidup DKI")
        compose.awaitText("Terpilih: Dinas Lingkungan Hidup DKI")
        compose.type("Kuota", "10")

        compose.tap("Wilayah")
        compose.awaitText("DKI Jakarta")
        // press is used instead of tap because, like the dialog's fields, these controls are not
        // inside a scrolling container.
        compose.press("DKI Jakarta")
        compose.press("Selesai")
        compose.awaitText("Wilayah (1)")
        // The expected count comes from the app's StaffApi for region 31, the code this test pairs
        // with DKI Jakarta, so the label is checked without a fixed number; a count of 12 must
        // read Perkiraan penerima: 12 anggota.
        val count = runBlocking { graph.staffApi.previewTargets(listOf("region" to "31")) }
        compose.awaitText("Perkiraan penerima: $count anggota")

        compose.tap("Simpan job")
        compose.awaitText("Perlu tindakan")
        compose.awaitText("Bersihkan Kali Ciliwung")
        compose.awaitText("Kerja bakti / Dinas Lingkungan Hidup DKI")
    }

    @Test fun aJobWithoutATitleIsRefused() {
        signInAdmin()
        openStaffJobs()
        compose.onNodeWithContentDescription("Buat job").performClick()
        compose.awaitText("Pilih kategori")
        compose.type("Deskripsi", "Tanpa judul.")
        compose.tap("Simpan job")
        compose.awaitText("Judul job wajib diisi.")
    }

    @Test fun anApprovedJobIsPublishedAndShowsInTheMembersPortal() {
        signInAdmin()
        // The draft is made through the API; only its path from draft to published is driven on
        // screen.
        val id = runBlocking { graph.staffApi.draftJob("Survei pasar Tebet") }
        openStaffJobs()
        compose.awaitText("Survei pasar Tebet")
        compose.tap("Survei pasar Tebet")
        compose.awaitText("Draf")
        compose.tap("Ajukan persetujuan")
        // Each status action asks for confirmation with Kirim, and the status moves from Draf to
        // Menunggu persetujuan to Tersedia.
        compose.press("Kirim")
        compose.awaitText("Menunggu persetujuan")
        compose.tap("Setujui dan buka")
        compose.press("Kirim")
        compose.awaitText("Tersedia")

        // The job counts as published when the member, through their own session, finds it among
        // the available jobs they can take.
        val portal = runBlocking { memberJobs().listJobs(statuses = listOf("available"), onlyTakeableByMe = true) }
        assertTrue(portal.items.any { it.id == id })
    }

    @Test fun loadingMoreJobsAddsNoHistoryTwice() {
        signInAdmin()
        runBlocking {
            // One job is cancelled with reason Ganda so that it belongs in the history, then 50
            // drafts fill the active list until it pages with Muat lagi.
            graph.jobsApi.cancelJob(graph.staffApi.draftJob("Survei dibatalkan"), "Ganda")
            repeat(50) { graph.staffApi.draftJob("Draf survei $it") }
        }
        openStaffJobs()
        compose.awaitText("Draf survei", substring = true)
        // The button sits at the end of a lazy list and may not be composed yet, so the list is
        // scrolled to it by matcher before the tap.
        compose.lazyTap(hasText("Muat lagi") and hasClickAction())
        compose.awaitGone("Muat lagi")
        compose.press("Riwayat")
        compose.awaitText("Survei dibatalkan")
        // After the extra page is loaded, the cancelled job must appear once in Riwayat, not
        // twice.
        compose.onAllNodesWithText("Survei dibatalkan").assertCountEquals(1)
    }

    @Test fun aReportIsRevisedInTheJobsReportsAndApprovedFromTheReviewQueue() {
        val scenario = signInAdmin()
        val id = runBlocking { graph.staffApi.draftJob("Liputan posyandu") }
        runBlocking { graph.jobsApi.submitForApproval(id); graph.jobsApi.approveJob(id, 5, 50) }
        val member = memberJobs()
        val assignment = runBlocking { member.takeJob(id, "take-1") }
        runBlocking { member.submitReport(assignment, "Sudah diliput.", "", emptyList(), "report-1") }

        openStaffJobs()
        compose.awaitText("Liputan posyandu")
        compose.tap("Liputan posyandu")
        compose.awaitText("Lihat laporan anggota")
        compose.tap("Lihat laporan anggota")
        compose.awaitText("Siti Aminah")
        compose.tap("Siti Aminah")
        compose.awaitText("Sudah diliput.")
        compose.tap("Minta revisi")
        // The revision dialog is sent without changing its deadline field; the member's record is
        // then expected to be due about 24 hours ahead.
        compose.awaitText("Batas waktu revisi (jam)")
        typeInDialog("Catatan (wajib)", "Tambahkan jumlah peserta.")
        compose.press("Kirim")
        compose.awaitText("Review tersimpan.")
        val revised = runBlocking { member.listMyAssignments(force = true) }.items.single { it.id == assignment }
        val hours = Duration.between(Instant.now(), Instant.parse(revised.revisionDueAt)).toMinutes() / 60.0
        // toMinutes truncates and some time has passed since the review, so 24 h can read as, for
        // example, 1439 / 60 = 23.98; the 0.1 h tolerance allows 6 minutes.
        assertEquals(24.0, hours, 0.1)
        runBlocking { member.submitReport(assignment, "Sudah diliput, 40 peserta.", "", emptyList(), "report-2") }

        // The review queue, as its notification opens it.
        scenario.reopen("review")
        compose.awaitText("Liputan posyandu")
        compose.tap("Liputan posyandu")
        compose.awaitText("Sudah diliput, 40 peserta.")
        compose.tap("Tolak")
        compose.awaitText("Tolak laporan")
        // With no reason typed, the reject dialog's Kirim must be disabled; Batal closes the
        // dialog without rejecting.
        compose.onNode(hasText("Kirim") and hasClickAction()).assertIsNotEnabled()
        compose.press("Batal")
        compose.tap("Terima")
        compose.press("Kirim")
        compose.awaitText("Tidak ada laporan menunggu review.")
        assertEquals("completed", runBlocking { member.listMyAssignments(force = true) }.items.single { it.id == assignment }.status)
    }
}

/** A draft job made through the app's StaffApi, as the new-job screen saves it. */
suspend fun StaffApi.draftJob(title: String): String = createJob(
    title, "Kirim laporan singkat.", "2", "", 5, 50, 0, 0, 0, 0, "open", false, false,
    "immediate", "", "", emptyList(),
)
