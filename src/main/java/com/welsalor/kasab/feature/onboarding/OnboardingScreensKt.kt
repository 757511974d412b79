package com.welsalor.kasab.feature.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

// Onboarding profile helpers: state readers and writers, applying a picked region to the draft,
// title-casing words, and converting between date strings and UTC milliseconds.
internal fun catsValue(cats: State<List<OccCategory>>): List<OccCategory> = cats.value

internal fun savingValue(saving: State<Boolean>): Boolean = saving.value

private fun errorValue(error: State<String?>): String? = error.value

private fun navValue(nav: State<OnboardingNav>): OnboardingNav = nav.value

internal fun draftValue(draft: State<ProfileDraft>): ProfileDraft = draft.value

private fun queryValue(query: MutableState<String>): String = query.value

private fun setQueryValue(query: MutableState<String>, value: String) {
    query.value = value
}

private fun showDatePickerValue(showDatePicker: MutableState<Boolean>): Boolean =
    showDatePicker.value

internal fun setShowDatePickerValue(
    showDatePicker: MutableState<Boolean>,
    value: Boolean,
) {
    showDatePicker.value = value
}

// Copies the picked region into the draft; a blank region postal code keeps the current one,
// reduced to at most five digits.
private fun applyPicked(vm: OnboardingViewModel, r: RegionNode) {
    vm.update {
        // Non-digits are dropped before the five-digit cut, so "40-11-55" becomes "40115".
        it.copy(
            provinceId = r.provinceId,
            regencyId = r.regencyId,
            districtId = r.districtId,
            villageId = r.id,
            path = r.path,
            postalCode = r.postalCode.ifBlank { it.postalCode }.filter(Char::isDigit).take(5),
        )
    }
}

/**
 * Splitting on single spaces keeps empty pieces, so repeated spaces survive; only each word's
 * first letter changes.
 */
private fun String.titleCaseWords(): String = split(" ").joinToString(" ") { w ->
    if (w.isEmpty()) w else w[0].titlecase() + w.substring(1)
}

/**
 * Any parse failure, including a blank string, yields null instead of throwing. Dates map to
 * midnight UTC, so "2000-01-01" becomes 946684800000.
 */
private fun String.toUtcMillisOrNull(): Long? = try {
    LocalDate.parse(this, DateTimeFormatter.ISO_LOCAL_DATE)
        .atStartOfDay(ZoneOffset.UTC)
        .toInstant()
        .toEpochMilli()
} catch (e: Throwable) {
    null
}

/**
 * Formats in UTC so millis from toUtcMillisOrNull give back the same date whatever the device time
 * zone.
 */
private fun formatUtcDate(millis: Long): String = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    .withZone(ZoneOffset.UTC)
    .format(Instant.ofEpochMilli(millis))
