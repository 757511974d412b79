/*
 * Pairs a platform's id, code and name with its count.
 */
package com.welsalor.kasab.feature.statistics

data class StatPlatform(val id: String, val code: String, val name: String, val count: Int)
