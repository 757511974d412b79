/*
 * Formats whole-number counts with id-ID digit grouping, so 1234567 reads "1.234.567"; Int input
 * is widened to Long.
 */
package com.welsalor.kasab.core.util

import java.text.NumberFormat
import java.util.Locale

/** Shared id-ID count formatting. */
object Formats {
    private val locale = Locale.forLanguageTag("id-ID")

    fun count(value: Long): String = NumberFormat.getIntegerInstance(locale).format(value)

    fun count(value: Int): String = count(value.toLong())
}
