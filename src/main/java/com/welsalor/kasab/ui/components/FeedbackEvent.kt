/*
 * Pairs a message text with a flag saying whether it reports success.
 */
package com.welsalor.kasab.ui.components

data class FeedbackEvent(val message: String, val success: Boolean)
