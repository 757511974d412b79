/*
 * Holds member statistics as a total plus count lists by gender, age, platform, occupation and
 * four separate region lists. Every field has a default, so it can be built empty.
 */
package com.welsalor.kasab.feature.statistics

data class MemberStatistics(
    val total: Int = 0,
    val genders: List<StatGender> = emptyList(),
    val ages: List<StatAge> = emptyList(),
    val platforms: List<StatPlatform> = emptyList(),
    val occupations: List<StatOccupation> = emptyList(),
    val regions1: List<StatRegion> = emptyList(),
    val regions2: List<StatRegion> = emptyList(),
    val regions3: List<StatRegion> = emptyList(),
    val regions4: List<StatRegion> = emptyList()
)
