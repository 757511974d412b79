package com.welsalor.kasab.feature.staff

import com.welsalor.kasab.feature.jobs.JobItem

/** UI state for staff job management. */
data class StaffJobsUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String = "",
    val filters: StaffJobsFilters = StaffJobsFilters(),
    val activeJobs: List<JobItem> = emptyList(),
    val doneJobs: List<JobItem> = emptyList(),
    val activeToken: String = "",
    val doneToken: String = "",
    val clients: List<ClientItem> = emptyList(),
    val categories: List<JobCategoryItem> = emptyList()
)
