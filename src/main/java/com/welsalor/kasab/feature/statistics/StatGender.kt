/*
 * Pairs a gender label with its count, as listed in member statistics.
 */
package com.welsalor.kasab.feature.statistics

data class StatGender(val gender: String, val count: Int)
