/*
 * Room row in due_reminders: one reminder per assignmentId, with its owning user, job, and start
 * and due times.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "due_reminders")
data class DueReminderEntity(
    @PrimaryKey val assignmentId: String,
    val userId: String,
    val jobId: String = "",
    val jobTitle: String = "",
    val startedAt: Long = 0,
    val dueAt: Long = 0,
)
