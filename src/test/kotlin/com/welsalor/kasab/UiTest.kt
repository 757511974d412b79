package com.welsalor.kasab

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput

/** Waits, up to 30 s, until [text] shows (the app works on background threads). */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(30_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits, up to [timeoutMillis], until [text] no longer shows. */
fun ComposeTestRule.awaitGone(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isEmpty() }

/** Types into the text field labelled [label]. */
fun ComposeTestRule.type(label: String, text: String) = onNodeWithText(label).performScrollTo().performTextInput(text)

/**
 * Taps the control that shows [text], once the screen has settled; a control that a late
 * recomposition replaced is found again.
 */
fun ComposeTestRule.tap(text: String) {
    for (attempt in 1..3) {
        waitForIdle()
        try {
            onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
            return
        } catch (e: AssertionError) {
            if (attempt == 3) throw e
            Thread.sleep(500)
        }
    }
}

/** Taps a control that stands outside any scrolling container (a dialog's buttons, a menu's items, a bottom bar). */
fun ComposeTestRule.press(text: String) = onNode(hasText(text) and hasClickAction()).performClick()

/** Brings the lazy list's item that holds [matcher] on screen, then taps it. */
fun ComposeTestRule.lazyTap(matcher: SemanticsMatcher) {
    onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
    onNode(matcher).performClick()
}

/** Signs in through the login screen with e-mail and password. */
fun ComposeTestRule.signIn(email: String, password: String) {
    awaitText("Masuk dengan email")
    type("Email", email)
    type("Kata sandi", password)
    tap("Masuk")
}
