/*
 * Caches due reminders and calendar events per user in two tables, each with delete methods by
 * user and assignment, by user, or for all users.
 */
package com.welsalor.kasab.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ScheduleCacheDao {
    /**
     * Ordered by assignmentId.
     */
    @Query("SELECT * FROM due_reminders WHERE userId = :userId ORDER BY assignmentId")
    suspend fun reminders(userId: String): List<DueReminderEntity>

    /**
     * Adds or overwrites conflicting rows but keeps rows absent from the list, so call
     * deleteReminders first to replace a user's whole set.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putReminders(rows: List<DueReminderEntity>)

    @Query("DELETE FROM due_reminders WHERE userId = :userId AND assignmentId = :assignmentId")
    suspend fun deleteReminder(userId: String, assignmentId: String)

    @Query("DELETE FROM due_reminders WHERE userId = :userId")
    suspend fun deleteReminders(userId: String)

    @Query("DELETE FROM due_reminders")
    suspend fun clearReminders()

    /**
     * Events come back in startedAt order, whereas reminders are ordered by assignmentId.
     */
    @Query("SELECT * FROM calendar_events WHERE userId = :userId ORDER BY startedAt")
    suspend fun events(userId: String): List<CalendarEventEntity>

    /**
     * Follows the same replace rule as putReminders; pair it with deleteEvents for a full refresh.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putEvents(rows: List<CalendarEventEntity>)

    @Query("DELETE FROM calendar_events WHERE userId = :userId AND assignmentId = :assignmentId")
    suspend fun deleteEvent(userId: String, assignmentId: String)

    @Query("DELETE FROM calendar_events WHERE userId = :userId")
    suspend fun deleteEvents(userId: String)

    @Query("DELETE FROM calendar_events")
    suspend fun clearEvents()
}
