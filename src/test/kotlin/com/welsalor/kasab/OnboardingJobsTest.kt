/*
 * Walks a new member through the two-step profile form and the wait for approval. startAsNewMember
 * signs in the NEW_MEMBER account and lands on the form, and the helpers fill its identity,
 * address and WhatsApp fields. asStaff acts on the server as the admin through AppGraph, then puts
 * the member's tokens back. awaitPolled then moves the main looper forward until the status
 * screen's polling shows the outcome.
 */
package com.welsalor.kasab

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.welsalor.kasab.core.AppGraph
import java.time.Duration
import kasab.stub.KasabStubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(KasabTestRunner::class)
class OnboardingJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: KasabStubServer

    @Before fun setUp() { server = Host.start() }
    @After fun tearDown() = server.stop()

    /**
     * also hands back the scenario, so a test can close it and launch again.
     */
    private fun startAsNewMember() = Host.launch().also {
        compose.signIn(Host.NEW_MEMBER, Host.NEW_MEMBER_PASSWORD)
        compose.awaitText("Lengkapi Profil")
    }

    private fun fillIdentity() {
        compose.type("Nama lengkap", "nina baru")
        compose.type("Tempat lahir", "Depok")
        // The date is typed in the picker's text mode, not picked on its calendar.
        compose.onNodeWithContentDescription("Pilih tanggal").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        compose.onNodeWithText("Date").performTextInput("04121996")
        compose.press("OK")
    }

    private fun fillRest() {
        compose.type("RT", "3")
        compose.type("RW", "7")
        compose.type("WhatsApp", "081234567899")
    }

    private fun pickVillageBySearch() {
        // Typing starts a search, and the matching village is picked from the clickable suggestion
        // that names its regency.
        compose.type("Desa / kelurahan", "Tebet Barat")
        val hit = hasText("Kota Jakarta Selatan", substring = true) and hasClickAction()
        compose.waitUntil(15_000) { compose.onAllNodes(hit).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hit).performClick()
        compose.awaitText("Terpilih:", substring = true)
    }

    /** Opens the dropdown by its click action: a tap's gesture is lost when its options land mid-tap. */
    private fun pick(field: String, option: String) {
        compose.onNodeWithText(field).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitText(option)
        compose.onNodeWithText(option).performClick()
    }

    /** Signs the staff account in through AppGraph, runs [block], then gives the member's session back. */
    private fun asStaff(block: suspend (AppGraph) -> Unit) = runBlocking(Dispatchers.IO) {
        val g = AppGraph.get(ApplicationProvider.getApplicationContext<Application>())
        // Both tokens are read before the staff login replaces them; the !! fails if no refresh
        // token is stored.
        val access = g.client.accessToken
        val refresh = g.store.refreshToken!!
        g.authApi.loginPassword(Host.ADMIN, Host.ADMIN_PASSWORD)
        block(g)
        // Restoring the saved pair makes the app carry on as the member, whose status screen then
        // polls.
        g.sessions.setSession(access, refresh)
    }

    private suspend fun pendingId(g: AppGraph, email: String) = g.adminApi.listPending().first { it.email == email }.userId

    /** The status screen polls every 15 s, counted from its last answer: time runs on until [text] shows. */
    private fun awaitPolled(text: String) = compose.waitUntil(30_000) {
        // Each check moves the looper 16 s, one more than the 15 s poll interval, so every check
        // lets at least one poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun step1BySearchAndStep2WithTwoOccupationsSubmitToPendingThenApprovalLeadsHome() {
        startAsNewMember()
        fillIdentity()
        pickVillageBySearch()
        fillRest()
        compose.press("Lanjut")
        compose.awaitText("Langkah 2 dari 2: pekerjaan")
        compose.awaitText("Guru")
        compose.tap("Guru")
        compose.tap("Perawat")
        compose.press("Simpan")
        compose.awaitText("Menunggu persetujuan admin")

        asStaff { g -> g.adminApi.approve(pendingId(g, Host.NEW_MEMBER)) }
        awaitPolled("Ringkasan kegiatan dan tautan cepat")
    }

    @Test fun step1ByProvinceRegencyDistrictVillageCascade() {
        startAsNewMember()
        fillIdentity()
        compose.tap("Isi alamat manual")
        pick("Provinsi", "DKI Jakarta")
        pick("Kabupaten/Kota", "Kota Jakarta Selatan")
        pick("Kecamatan", "Setiabudi")
        pick("Desa/Kelurahan", "Karet")
        fillRest()
        compose.press("Lanjut")
        compose.awaitText("Langkah 2 dari 2: pekerjaan")
    }

    @Test fun anEmptyRequiredFieldShowsItsMessageAndStaysOnStep1() {
        startAsNewMember()
        fillIdentity()
        fillRest()
        compose.press("Lanjut")
        // Every other field is filled, so the missing village is the only error.
        compose.awaitText("Pilih desa/kelurahan.")
        compose.awaitText("Langkah 1 dari 2: identitas, alamat, dan WhatsApp")
    }

    @Test fun leavingAndComingBackKeepsWhatWasTyped() {
        val first = startAsNewMember()
        compose.type("Nama lengkap", "nina baru")
        compose.type("Tempat lahir", "Depok")
        // The looper runs a second and the thread sleeps half a second before the scenario closes.
        // The relaunch then expects the typed values back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(500)
        first.close()
        Host.launch()
        compose.awaitText("Lengkapi Profil")
        // The name was typed in lower case and is expected back capitalised word by word.
        compose.awaitText("Nina Baru")
        compose.awaitText("Depok")
    }

    @Test fun aRejectedMemberSeesTheReason() {
        Host.launch()
        compose.signIn(Host.PENDING, PENDING_PASSWORD)
        compose.awaitText("Menunggu persetujuan admin")
        asStaff { g -> g.adminApi.reject(pendingId(g, Host.PENDING), "Foto KTP buram") }
        awaitPolled("Ditolak: Foto KTP buram")
    }

    private companion object {
        /**
         * Password of Host.PENDING, kept here beside the one test that signs that account in.
         */
        const val PENDING_PASSWORD = "pending-kasab-1"
    }
}
