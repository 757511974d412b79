/*
 * Drives the member's profile and social-account screens through the UI, each test with a fresh
 * stub server from Host.start. signedInProfile chains Host.launch, the e-mail sign-in, the wait
 * for the home summary and openProfile. It returns the scenario so a test can close it and launch
 * again to see what was kept. Outcomes are checked by waiting for the texts the screens show.
 */
package com.welsalor.kasab

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import com.welsalor.kasab.core.AppGraph
import kasab.stub.KasabStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(KasabTestRunner::class)
class ProfileJobsTest {
    /**
     * An empty rule launches nothing; each test starts MainActivity itself through Host.launch,
     * and the rule then finds whatever Compose content that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: KasabStubServer

    @Before fun setUp() { server = Host.start() }
    @After fun tearDown() {
        // The stub credential provider answers a Google sign-in for whatever account this property
        // names, so leaving it set would let the next test sign in through Google.
        System.clearProperty("kasab.google.account")
        server.stop()
    }

    private fun awaitHome() = compose.awaitText("Ringkasan kegiatan dan tautan cepat")

    /** The header's profile action. */
    private fun openProfile() {
        // The header appears only after boot has finished on background threads, so the action is
        // waited for here; onNode alone fails at once when no node matches.
        compose.waitUntil(15_000) {
            compose.onAllNodes(PROFILE_ACTION).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(PROFILE_ACTION).performClick()
        compose.awaitText("Data anggota")
        compose.awaitText("Kosongkan bila kata sandi tidak diganti.", substring = true)
    }

    private fun signedInProfile(email: String = Host.MEMBER, password: String = Host.MEMBER_PASSWORD) =
        Host.launch().also {
            compose.signIn(email, password)
            awaitHome()
            openProfile()
        }

    private fun replace(label: String, text: String) {
        // Text input appends to what the field holds, so the field is first scrolled into view and
        // emptied; without this the new street would be added to the stored one.
        compose.onNodeWithText(label).performScrollTo().performTextClearance()
        compose.type(label, text)
    }

    private fun signOut() {
        compose.tap("Keluar")
        compose.awaitText("Masuk dengan email")
    }

    @Test fun theStreetAndOneOccupationChangeAndStayAfterANewStart() {
        val first = signedInProfile()
        replace("Jalan", "Jl. Tebet Raya No. 1")
        compose.awaitText("Guru")
        compose.tap("Pedagang")
        compose.tap("Guru")
        compose.type("WhatsApp", "081234567801")
        compose.tap("Simpan")
        compose.awaitText("Perubahan tersimpan.")
        first.close()

        // No sign-in this time: the test expects the second launch to go straight home on the
        // session kept from the first.
        Host.launch()
        awaitHome()
        openProfile()
        compose.awaitText("Jl. Tebet Raya No. 1", substring = true)
        compose.awaitText("Mahasiswa, Guru", substring = true)
    }

    @Test fun aTooShortWhatsAppNumberIsRefused() {
        signedInProfile()
        compose.type("WhatsApp", "0812")
        compose.tap("Simpan")
        // 0812 has 4 digits, below the 9 that the message names.
        compose.awaitText("Nomor WhatsApp harus 9–15 digit angka.")
    }

    @Test fun theGoogleOnlyAccountSetsAPasswordAndSignsInWithIt() {
        System.setProperty("kasab.google.account", Host.GOOGLE_ONLY)
        Host.launch()
        compose.awaitText("Masuk dengan Google")
        compose.tap("Masuk dengan Google")
        awaitHome()
        // openProfile is not used here because it also waits for the hint about leaving the
        // password empty, while this account's form is checked for the note that it has no
        // password yet.
        compose.onNode(PROFILE_ACTION).performClick()
        compose.awaitText("Akun ini belum punya kata sandi", substring = true)
        compose.type("WhatsApp", "081234567806")
        compose.type("Kata sandi baru", NEW_PASSWORD)
        compose.type("Ulangi kata sandi", NEW_PASSWORD)
        compose.tap("Simpan")
        compose.awaitText("Kata sandi KASAB.Online sudah diatur", substring = true)
        signOut()
        compose.signIn(Host.GOOGLE_ONLY, NEW_PASSWORD)
        awaitHome()
    }

    @Test fun theMemberChangesThePasswordAndOnlyTheNewOneWorks() {
        signedInProfile()
        compose.type("WhatsApp", "081234567801")
        compose.type("Kata sandi saat ini", Host.MEMBER_PASSWORD)
        compose.type("Kata sandi baru", NEW_PASSWORD)
        compose.type("Ulangi kata sandi", NEW_PASSWORD)
        compose.tap("Simpan")
        compose.awaitText("Kata sandi diperbarui", substring = true)
        signOut()
        // The old password must now fail with the server's message; only the password field is
        // then replaced, and the e-mail typed before stays.
        compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
        compose.awaitText("Email atau kata sandi salah.")
        replace("Kata sandi", NEW_PASSWORD)
        compose.tap("Masuk")
        awaitHome()
    }

    private fun openSosmed() {
        signedInProfile()
        compose.tap("Kelola akun sosmed")
        compose.awaitText("Tautan akun media sosial Anda")
        compose.awaitText("https://www.tiktok.com/@namakamu")
    }

    @Test fun threeAccountsAreLinkedOneByItsChannelPath() {
        openSosmed()
        compose.type("https://facebook.com/namakamu", "https://facebook.com/siti.aminah.fb")
        compose.type("https://www.tiktok.com/@namakamu", "siti_tt")
        compose.type("https://youtube.com/@namakamu", "youtube.com/channel/UCsitiaminah")
        compose.tap("Simpan perubahan")
        compose.awaitText("Tersimpan. Masih ada", substring = true)
        compose.awaitText("siti.aminah.fb")
        compose.awaitText("@siti_tt")
        compose.awaitText("@UCsitiaminah")
        // The saved link is read back through the app's own MemberApi with force = true, under
        // runBlocking because the call suspends.
        val saved = runBlocking { AppGraph.get(ApplicationProvider.getApplicationContext()).memberApi.getMyProfile(force = true) }
        assertTrue(saved.accounts.any { it.profileUrl == "https://youtube.com/channel/UCsitiaminah" })
    }

    @Test fun aLinkOnAnotherPlatformsDomainIsRefused() {
        openSosmed()
        compose.type("https://facebook.com/namakamu", "https://instagram.com/siti.fb")
        compose.tap("Simpan perubahan")
        compose.awaitText("Domain harus salah satu", substring = true)
    }

    @Test fun aUsernameTakenByAnotherMemberShowsItsMessage() {
        openSosmed()
        compose.type("https://www.tiktok.com/@namakamu", "https://www.tiktok.com/@gitaprtw")
        compose.tap("Simpan perubahan")
        compose.awaitText("Salah satu akun sudah dipakai akun lain.")
    }

    private companion object {
        const val NEW_PASSWORD = "sandi-baru-kasab-2"
        val PROFILE_ACTION = SemanticsMatcher("the profile action") {
            // getOrElseNullable gives null for a node without a click action, so only a node whose
            // click label is Buka profil matches.
            it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == "Buka profil"
        }
    }
}
