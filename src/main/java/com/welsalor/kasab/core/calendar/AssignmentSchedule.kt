package com.welsalor.kasab.core.calendar

import android.content.Context
import com.welsalor.kasab.core.reminder.DueReminders

/**
 * Single entry point for putting started assignments on the calendar. When
 * calendar permission has been granted, assignments go to the calendar;
 * otherwise they get local due-date notifications instead — so an assignment
 * is never left with no reminder at all.
 */
object AssignmentSchedule {

    suspend fun sync(context: Context, entries: List<ScheduleEntry>) {
        val valid = entries.filter { it.startedAtMillis > 0 && it.dueAtMillis > 0 }
        // Invalid entries are left out of keep too, so removeMissing below drops any event or
        // reminder they already had.
        val keep = valid.map { it.assignmentId }.toSet()

        if (WorkCalendar.hasPermission(context)) {
            // Calendar is the active ledger here — make sure no stale local
            // notification for one of these assignments also fires.
            DueReminders.clear(context)
            for (e in valid) WorkCalendar.upsert(context, e)
            WorkCalendar.removeMissing(context, keep)
        } else {
            // No calendar access: fall back to notifications
            // so the assignment still surfaces when due.
            WorkCalendar.clear(context)
            for (e in valid) DueReminders.schedule(context, e)
            DueReminders.removeMissing(context, keep)
        }
    }

    suspend fun syncOne(context: Context, entry: ScheduleEntry) {
        // An entry missing a start or due time is ignored; unlike sync, nothing already scheduled
        // for it is removed.
        if (entry.startedAtMillis <= 0 || entry.dueAtMillis <= 0) return
        if (WorkCalendar.hasPermission(context)) {
            // Cancel first so the assignment gets a calendar event, not also a notification.
            DueReminders.cancel(context, entry.assignmentId)
            WorkCalendar.upsert(context, entry)
        } else {
            DueReminders.schedule(context, entry)
        }
    }
}
