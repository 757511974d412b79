/*
 * Covers boot, sign-in, session and logout by driving MainActivity as a user would, each test with
 * its own stub server. signedInThenClosed signs the member in and closes the activity, so a later
 * Host.launch has to resume from the stored session. Tests change the app's state through the
 * AppGraph's client and store, or through the system properties for the Google account and base
 * URL, and then act on screen.
 */
package com.welsalor.kasab

import android.Manifest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import com.welsalor.kasab.core.AppGraph
import kasab.stub.KasabStubServer
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Issue 7: boot, sign-in, session and logout, driven through MainActivity like a user. */
@RunWith(KasabTestRunner::class)
class SessionJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: KasabStubServer
    private val home = "Ringkasan kegiatan dan tautan cepat"

    @Before fun setUp() { server = Host.start() }
    @After fun tearDown() {
        System.clearProperty("kasab.google.account")
        server.stop()
    }

    private val graph get() = AppGraph.get(ApplicationProvider.getApplicationContext())

    /** Signs the member in and closes the activity; the next launch is a new start with the refresh token kept. */
    private fun signedInThenClosed() {
        val first = Host.launch()
        compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
        compose.awaitText(home)
        first.close()
        // A new process holds no access token, only the stored refresh token.
        graph.client.accessToken = ""
    }

    @Test fun aWrongPasswordShowsTheServersMessage() {
        Host.launch()
        compose.signIn(Host.MEMBER, "salah-sekali-123")
        compose.awaitText("Email atau kata sandi salah.")
    }

    @Test fun aShortPasswordIsRefusedBeforeAnyCall() {
        Host.launch()
        compose.awaitText("Masuk dengan email")
        server.stop() // any call would now fail with another message
        // pendek has 6 characters, under the 10 that the message names; with the server stopped,
        // this message can only come from the app's own check.
        compose.signIn(Host.MEMBER, "pendek")
        compose.awaitText("Kata sandi minimal 10 karakter.")
    }

    @Test fun aNewStartWithTheRefreshTokenGoesStraightHome() {
        signedInThenClosed()
        Host.launch()
        compose.awaitText(home)
    }

    @Test fun theGoogleOnlyAccountSignsInThroughGoogle() {
        System.setProperty("kasab.google.account", Host.GOOGLE_ONLY)
        Host.launch()
        compose.awaitText("Masuk dengan Google")
        compose.tap("Masuk dengan Google")
        compose.awaitText(home)
    }

    @Test fun theTwoFactorAccountIsAskedForItsCode() {
        Host.launch()
        compose.signIn(Host.TWO_FACTOR, Host.TWO_FACTOR_PASSWORD)
        compose.awaitText("Kode 2FA")
        compose.type("Kode 2FA", "000000")
        compose.tap("Verifikasi")
        compose.awaitText("Kode verifikasi salah.")
        compose.onNodeWithText("Kode 2FA").performTextClearance()
        // The code is computed just before it is typed, from the secret the stub server holds and
        // the current Unix second.
        compose.type("Kode 2FA", KasabStubServer.totp(Host.TWO_FACTOR_SECRET, System.currentTimeMillis() / 1000))
        compose.tap("Verifikasi")
        compose.awaitText(home)
    }

    @Test fun logoutReturnsToLoginAndTheNextStartShowsLogin() {
        val first = Host.launch()
        compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
        compose.awaitText(home)
        compose.onNode(SemanticsMatcher("profile action") {
            it.config.getOrNull(SemanticsActions.OnClick)?.label == "Buka profil"
        }).performClick()
        compose.awaitText("Keluar")
        compose.tap("Keluar")
        compose.awaitText("Masuk dengan email")
        // Logout must drop the stored refresh token, which is why the launch below shows login
        // rather than home.
        assertNull(graph.store.refreshToken)
        first.close()
        Host.launch()
        compose.awaitText("Masuk dengan email")
    }

    @Test fun aRequestedArticleOpensAfterBoot() {
        signedInThenClosed()
        // The launch carries open=article and an article id; the member was signed in first so
        // that the boot can resume the session and then open that article.
        Host.launch("open" to "article", "article_id" to "f45be6e3-d20c-4e90-8c89-de707b183c56")
        compose.awaitText("Kasab mengundang warga untuk bergabung", substring = true)
    }

    @Test fun aFailedBootShowsTheErrorAndCobaLagiBootsAgain() {
        signedInThenClosed()
        // The test expects nothing to answer at this local port, so the boot's calls fail and the
        // retry button shows.
        System.setProperty("kasab.baseUrl", "http://127.0.0.1:9")
        Host.launch()
        compose.awaitText("Coba lagi")
        // The stub server's address is restored before the retry, so the boot that the retry
        // starts reaches the server.
        System.setProperty("kasab.baseUrl", server.baseUrl())
        compose.onNodeWithText("Coba lagi").performClick()
        compose.awaitText(home)
    }

    @Test fun aSessionRefusedForGoodReturnsToLogin() {
        Host.launch()
        compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
        compose.awaitText(home)
        compose.awaitText("Notifikasi")
        // A revoked refresh token and a malformed access token mean the call behind Notifikasi can
        // be neither authorised nor refreshed, and the app must fall back to login.
        graph.store.refreshToken = "revoked"
        graph.client.accessToken = "not.a-token"
        compose.tap("Notifikasi")
        compose.awaitText("Masuk dengan email")
    }

    @Test fun theNotificationPermissionIsAskedFor() {
        Host.launch().onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission?.requestedPermissions.orEmpty()
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked)
        }
    }
}
