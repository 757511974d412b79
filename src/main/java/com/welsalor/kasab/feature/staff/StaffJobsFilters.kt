/*
 * Holds the staff job list filters, and activeCount counts each filter set. The two dates count
 * once together, and clientName is not counted.
 */
package com.welsalor.kasab.feature.staff

data class StaffJobsFilters(
    val query: String = "",
    val clientId: String = "",
    val clientName: String = "",
    val categoryId: String = "",
    val dateFrom: String = "",
    val dateTo: String = "",
    val jobId: String = "",
) {
    /** Hitung filter yang aktif. */
    val activeCount: Int
        get() = listOf(
            query.isNotBlank(),
            clientId.isNotEmpty(),
            categoryId.isNotEmpty(),
            dateFrom.isNotEmpty() || dateTo.isNotEmpty(),
            jobId.isNotBlank(),
        ).count { it }
}
