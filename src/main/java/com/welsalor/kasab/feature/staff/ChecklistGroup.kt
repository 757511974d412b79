/*
 * Pairs a label with an ordered list of string pairs.
 */
package com.welsalor.kasab.feature.staff

data class ChecklistGroup(val label: String, val items: List<Pair<String, String>>)
