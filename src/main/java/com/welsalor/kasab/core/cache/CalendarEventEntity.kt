package com.welsalor.kasab.core.cache

import androidx.room.Entity

/**
 * Catatan event kalender per assignment milik user: ID event beserta waktu
 * mulai dan tenggatnya.
 */
@Entity(
    tableName = "calendar_events",
    primaryKeys = ["assignmentId"],
)
/**
 * Keyed by assignment alone, as the migrations create it, so each assignment keeps one event row.
 */
data class CalendarEventEntity(
    val assignmentId: String,
    val userId: String,
    val eventId: Long = 0L,
    val startedAt: Long = 0L,
    val dueAt: Long = 0L,
)
