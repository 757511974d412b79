package com.welsalor.kasab

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput

/** Waits, up to 15 s, until [text] shows (the app works on background threads). */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.type(label: String, text: String) = onNodeWithText(label).performTextInput(text)

fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performClick()
