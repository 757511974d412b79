/*
 * Compose UI tests for staff screens. Clients are added, edited and searched; pending
 * registrations are approved or rejected; the member directory is filtered by gender and region; a
 * supervisor role is granted and revoked after a password step-up; and statistics rows open the
 * filtered directory. Private helpers sign in and wait for home, tap buttons scoped to one card or
 * dialog, pick regions from scrollable pickers and add a client through its form. Expected names
 * and counts come from the server's seeded accounts, so changing that seed changes these
 * assertions.
 */
package com.welsalor.kasab

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kasab.stub.KasabStubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(KasabTestRunner::class)
class MemberAdminJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: KasabStubServer

    @Before fun setUp() { server = Host.start() }
    @After fun tearDown() = server.stop()

    /**
     * Waiting for the home heading keeps later taps from racing the end of sign-in.
     */
    private fun signInAs(email: String, password: String) {
        Host.launch()
        compose.signIn(email, password)
        compose.awaitText("Navigasi cepat")
    }

    /** The clickable labelled [text] inside the card or dialog that matches [container]. */
    private fun tapIn(container: androidx.compose.ui.test.SemanticsMatcher, text: String) =
        compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(container)).performClick()

    /** The member card's button labelled [text], brought on screen first. */
    private fun tapOnCard(name: String, text: String) = compose.lazyTap(hasText(text) and hasClickAction() and hasAnyAncestor(hasText(name)))

    /** Opens the region picker labelled [level] by its click action and picks [name] once it is offered. */
    private fun pickRegion(level: String, name: String) {
        // Scrolls the first scrollable container until the picker's label is on screen, then
        // clicks it through its OnClick semantics action.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(level))
        compose.onNode(hasText(level)).performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitText(name)
        compose.press(name)
    }

    private fun addClient(name: String, contact: String) {
        compose.onNodeWithContentDescription("Tambah klien").performClick()
        compose.type("Nama", name)
        compose.type("Nama kontak", contact)
        compose.press("Simpan")
        // Waiting for the saved message keeps the next addClient from opening the form over an
        // unfinished save.
        compose.awaitText("Klien baru tersimpan.")
    }

    @Test fun theAdminAddsTwoClientsEditsOneAndFindsItBySearch() {
        signInAs(Host.ADMIN, Host.ADMIN_PASSWORD)
        compose.tap("Klien")
        compose.awaitText("Dinas Lingkungan Hidup DKI")
        addClient("Koperasi Warga Tebet", "Joko Purnomo")
        addClient("Yayasan Pelita Bandung", "Maya Sari")
        // performTextReplacement swaps in the whole query, so each search starts fresh and does
        // not append to the previous one.
        compose.onNode(hasSetTextAction()).performTextReplacement("Pelita")
        compose.awaitText("Yayasan Pelita Bandung")
        compose.awaitGone("Dinas Lingkungan Hidup DKI")
        compose.onNode(hasSetTextAction()).performTextReplacement("Koperasi")
        compose.awaitText("Koperasi Warga Tebet")
        compose.tap("Koperasi Warga Tebet")
        compose.press("Ubah")
        // The contact field is found by its current value, the contact entered when the client was
        // added.
        compose.onNode(hasText("Joko Purnomo") and hasSetTextAction()).performTextReplacement("Sri Wahyuni")
        compose.press("Simpan")
        compose.awaitText("Perubahan klien tersimpan.")
        // Searching by the new contact name still finds the client, so the search matches contacts
        // as well as client names.
        compose.onNode(hasSetTextAction()).performTextReplacement("Wahyuni")
        compose.awaitText("Koperasi Warga Tebet")
        compose.awaitGone("Yayasan Pelita Bandung")
    }

    @Test fun aClientWithAOneLetterNameIsRefused() {
        signInAs(Host.ADMIN, Host.ADMIN_PASSWORD)
        compose.tap("Klien")
        compose.awaitText("Dinas Lingkungan Hidup DKI")
        compose.onNodeWithContentDescription("Tambah klien").performClick()
        // A single character is below the two-character minimum stated in the expected message.
        compose.type("Nama", "K")
        compose.press("Simpan")
        compose.awaitText("Nama klien minimal 2 karakter.")
        // Refused before the server: the form stays open with what was typed.
        compose.awaitText("Klien baru")
    }

    @Test fun pendingMembersAreApprovedAndRejectedWithAReason() {
        signInAs(Host.ADMIN, Host.ADMIN_PASSWORD)
        compose.tap("Member")
        compose.awaitText("Rudi Hermawan")
        tapOnCard("Rudi Hermawan", "Setujui")
        compose.awaitText("Anggota disetujui.")
        // An approved member leaves the pending list.
        compose.awaitGone("Rudi Hermawan")
        compose.awaitText("Lina Marlina")
        tapOnCard("Lina Marlina", "Tolak")
        // The reason is typed into the dialog, and the dialog's own Tolak confirms it, not the
        // button on the card.
        compose.onNodeWithText("Alasan").performTextInput("Foto KTP buram")
        tapIn(isDialog(), "Tolak")
        compose.awaitText("Pendaftaran ditolak.")
        compose.awaitGone("Lina Marlina")
        // The rejected filter lists the member together with the stored reason.
        compose.lazyTap(hasText("Ditolak") and hasClickAction())
        compose.awaitText("Lina Marlina")
        compose.awaitText("Foto KTP buram")
        // Back on the active filter, the approved member is found by a name search.
        compose.lazyTap(hasText("Aktif") and hasClickAction())
        compose.onNode(hasSetTextAction()).performTextInput("Rudi")
        compose.awaitText("Rudi Hermawan")
    }

    @Test fun theDirectoryFiltersByGenderAndByRegion() {
        signInAs(Host.ADMIN, Host.ADMIN_PASSWORD)
        compose.tap("Member")
        compose.tap("Aktif")
        // The header count carries the assertions: 7 active members, 4 after the female filter,
        // then 1 after the province.
        compose.awaitText("7 anggota · Aktif")
        compose.tap("Tampilkan filter")
        compose.lazyTap(hasText("Perempuan") and hasClickAction())
        compose.awaitText("4 anggota · Aktif")
        compose.lazyTap(hasText("Provinsi"))
        compose.press("Jawa Barat")
        compose.awaitText("1 anggota · Aktif")
        pickRegion("Kabupaten/Kota", "Kota Bandung")
        pickRegion("Kecamatan", "Coblong")
        pickRegion("Desa/Kelurahan", "Dago")
        // The village picked first holds no active member, so the count falls to 0 before another
        // village is tried.
        compose.awaitText("0 anggota · Aktif")
        // The other villages are still offered after one was picked.
        pickRegion("Desa/Kelurahan", "Lebak Siliwangi")
        compose.awaitText("1 anggota · Aktif")
        // Hiding the filters leaves them applied, so the one matching member is listed.
        compose.lazyTap(hasText("Sembunyikan filter") and hasClickAction())
        compose.awaitText("Gita Pratiwi")
    }

    @Test fun theSuperAdminMakesAMemberSupervisorAfterThePasswordStepUpThenRevokesIt() {
        signInAs(Host.SUPER_ADMIN, Host.SUPER_ADMIN_PASSWORD)
        compose.tap("Member")
        compose.tap("Aktif")
        compose.onNodeWithText("Cari nama anggota").performTextInput("Siti")
        compose.awaitText("Siti Aminah")
        compose.tap("Siti Aminah")
        compose.awaitText("Jadikan supervisor")
        compose.tap("Jadikan supervisor")
        compose.type("Kata sandi", "bukan-sandinya")
        // Ticks a province as the new supervisor's region scope.
        compose.tap("DKI Jakarta")
        compose.press("Konfirmasi")
        // A wrong password is refused with a message and no role is granted. The same flow is then
        // repeated with the right password.
        compose.awaitText("Kata sandi salah", substring = true)
        compose.tap("Jadikan supervisor")
        compose.type("Kata sandi", Host.SUPER_ADMIN_PASSWORD)
        compose.tap("DKI Jakarta")
        compose.press("Konfirmasi")
        // The role badge and the success message both confirm the grant.
        compose.awaitText("Supervisor")
        compose.awaitText("Anggota diangkat menjadi supervisor.")
        // Revoked, the member holds no staff role and is offered no revoke.
        compose.tap("Cabut peran staf")
        compose.type("Kata sandi", Host.SUPER_ADMIN_PASSWORD)
        compose.press("Konfirmasi")
        compose.awaitText("Peran staf anggota dicabut.")
        compose.awaitGone("Supervisor")
        compose.awaitGone("Cabut peran staf")
        // The region scope is optional: with no province ticked the supervisor has no region limit.
        compose.tap("Jadikan supervisor")
        compose.type("Kata sandi", Host.SUPER_ADMIN_PASSWORD)
        compose.press("Konfirmasi")
        compose.awaitText("Anggota diangkat menjadi supervisor.")
    }

    @Test fun statisticsShowTheServersCountsAndARowOpensTheFilteredDirectory() {
        signInAs(Host.ADMIN, Host.ADMIN_PASSWORD)
        compose.tap("Statistik")
        compose.awaitText("Jumlah anggota terdaftar")
        // The total matches the directory's active count of 7.
        compose.awaitText("7")
        // Each gender row has to be clickable and show its count; 4 and 3 add up to the 7 total.
        compose.onNode(hasText("Perempuan") and hasText("4") and hasClickAction()).assertExists()
        compose.onNode(hasText("Laki-laki") and hasText("3") and hasClickAction()).assertExists()
        // Tapping a platform row opens the directory filtered to that platform, which holds one
        // active member.
        compose.tap("Instagram")
        compose.awaitText("1 anggota · Aktif")
        compose.awaitText("Siti Aminah")
    }
}
