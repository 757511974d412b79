package com.welsalor.kasab.feature.statistics

/** Jumlah anggota per wilayah. */
data class StatRegion(val id: String, val name: String, val count: Int)
