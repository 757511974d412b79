package com.welsalor.kasab.ui.components

/** Colour tone of a [StatusBadge]; see StatusTone for how status codes map to it. */
enum class BadgeTone { Ok, Warn, Bad, Neutral }
