package com.welsalor.kasab.core.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object Dates {
    /**
     * All output and parsing use Jakarta time, whatever the device zone is.
     */
    private val zone = ZoneId.of("Asia/Jakarta")
    private val display = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm", Locale.forLanguageTag("id-ID"))

    /**
     * Null instead of an exception for unparseable input.
     */
    fun epochMillis(rfc3339: String): Long? = runCatching { Instant.parse(rfc3339).toEpochMilli() }.getOrNull()

    /** Localised "d MMM yyyy HH:mm" (Asia/Jakarta) for an RFC3339 instant, or "-" when blank/unparseable. */
    fun format(rfc3339: String): String {
        if (rfc3339.isBlank()) return "-"
        return runCatching { display.format(Instant.parse(rfc3339).atZone(zone)) }.getOrDefault("-")
    }

    /** Localised "d MMM yyyy HH:mm" (Asia/Jakarta) for an epoch-millis instant. */
    fun fromMillis(millis: Long): String = display.format(Instant.ofEpochMilli(millis).atZone(zone))

    /** Jakarta "HH.mm" for an epoch-millis instant. */
    private val TIME_ONLY = DateTimeFormatter.ofPattern("HH.mm", Locale.ROOT)
    /**
     * Example: 0 millis gives "07.00", since Jakarta is UTC+7.
     */
    fun timeOnly(millis: Long): String = TIME_ONLY.format(Instant.ofEpochMilli(millis).atZone(zone))

    /** Jakarta "yyyy-MM-dd" for an epoch-millis (or null); "" when null. */
    private val DATE_ONLY = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT)
    fun dateOnly(millis: Long?): String =
        if (millis == null) "" else DATE_ONLY.format(Instant.ofEpochMilli(millis).atZone(zone))

    /** Jakarta start-of-day epoch-millis for a "yyyy-MM-dd", or null when unparseable. */
    fun millisFromDateOnly(date: String): Long? = runCatching {
        // Midnight in Jakarta, which is 17:00 UTC on the previous day. Non-ISO text throws, so the
        // result is null.
        LocalDate.parse(date).atStartOfDay(zone).toInstant().toEpochMilli()
    }.getOrNull()
}
