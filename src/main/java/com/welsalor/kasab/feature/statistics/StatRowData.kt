package com.welsalor.kasab.feature.statistics

import com.welsalor.kasab.feature.member.MemberFilterArgs

/** Baris agregat siap-render: label, jumlah, dan filter drill-down terkait. */
internal data class StatRowData(val label: String, val count: Int, val args: MemberFilterArgs)
