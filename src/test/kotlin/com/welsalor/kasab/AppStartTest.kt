/*
 * Launches MainActivity from the launcher intent against the test server and checks, by on-screen
 * text, that a fresh install opens the login screen and that a member's password sign-in reaches
 * home.
 */
package com.welsalor.kasab

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kasab.stub.KasabStubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(KasabTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: KasabStubServer

    @Before fun setUp() { server = Host.start() }
    @After fun tearDown() = server.stop()

    @Test fun theLauncherIntentOpensTheLoginScreen() {
        Host.launch()
        compose.awaitText("Masuk dengan email")
        compose.awaitText("Masuk dengan Google")
    }

    @Test fun theMemberSignsInWithThePasswordAndLandsOnHome() {
        Host.launch()
        compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
        // The home screen's subtitle appearing is the proof that the sign-in finished.
        compose.awaitText("Ringkasan kegiatan dan tautan cepat")
    }
}
