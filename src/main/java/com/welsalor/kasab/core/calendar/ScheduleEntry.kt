package com.welsalor.kasab.core.calendar

/**
 * One assignment's due-date reminder data, destination-agnostic: the same
 * record feeds both the local due-date notifications and the calendar.
 */
data class ScheduleEntry(
    val assignmentId: String,
    val jobId: String,
    val jobTitle: String,
    val startedAtMillis: Long,
    val dueAtMillis: Long,
)
