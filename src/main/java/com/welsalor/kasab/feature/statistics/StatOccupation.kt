/*
 * Pairs an occupation's sub id, name and category name with a count.
 */
package com.welsalor.kasab.feature.statistics

data class StatOccupation(
    val subId: String,
    val name: String,
    val categoryName: String,
    val count: Int
)
