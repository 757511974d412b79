/*
 * Holds one age range's count, where the upper bound `to` may be null.
 */
package com.welsalor.kasab.feature.statistics

data class StatAge(val from: Int, val to: Int?, val count: Int)
