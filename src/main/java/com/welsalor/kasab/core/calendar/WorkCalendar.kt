package com.welsalor.kasab.core.calendar

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.cache.CalendarEventEntity
import com.welsalor.kasab.core.location.KasabDb
import com.welsalor.kasab.core.session.Roles
import java.util.TimeZone

/**
 * Puts the signed-in worker's started assignments on the device calendar, one event per
 * assignment from its start to its due time. The event ids are recorded per user in the schedule
 * cache, so events can be updated and removed later.
 */
object WorkCalendar {

    fun hasPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED

    private fun userId(context: Context): String =
        Roles.subject(AppGraph.get(context).client.accessToken)

    private fun dao(context: Context) = KasabDb.get(context).scheduleCache()

    /** Create the assignment's event, or move the one already recorded. */
    suspend fun upsert(context: Context, entry: ScheduleEntry) {
        val uid = userId(context)
        if (uid.isEmpty()) return
        val values = ContentValues().apply {
            put(CalendarContract.Events.TITLE, entry.jobTitle)
            put(CalendarContract.Events.DTSTART, entry.startedAtMillis)
            put(CalendarContract.Events.DTEND, entry.dueAtMillis)
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        }
        val known = dao(context).events(uid).firstOrNull { it.assignmentId == entry.assignmentId }
        // An event the user deleted updates no row, so a new one is inserted instead.
        val updated = known != null &&
            context.contentResolver.update(eventUri(known.eventId), values, null, null) > 0
        val eventId = if (updated) known!!.eventId else {
            val calendarId = calendarId(context) ?: return
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId)
            val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) ?: return
            ContentUris.parseId(uri)
        }
        dao(context).putEvents(
            listOf(CalendarEventEntity(entry.assignmentId, uid, eventId, entry.startedAtMillis, entry.dueAtMillis)),
        )
    }

    /** Remove the current user's events for any assignment not in [keep]. */
    suspend fun removeMissing(context: Context, keep: Set<String>) {
        val uid = userId(context)
        if (uid.isEmpty()) return
        dao(context).events(uid).filterNot { it.assignmentId in keep }.forEach { remove(context, it) }
    }

    /** Remove every event of the current user. */
    suspend fun clear(context: Context) {
        val uid = userId(context)
        if (uid.isEmpty()) return
        dao(context).events(uid).forEach { remove(context, it) }
    }

    /**
     * Called without calendar permission too (AssignmentSchedule clears the calendar then), so a
     * failed delete only drops the recorded row.
     */
    private suspend fun remove(context: Context, event: CalendarEventEntity) {
        runCatching { context.contentResolver.delete(eventUri(event.eventId), null, null) }
        dao(context).deleteEvent(event.userId, event.assignmentId)
    }

    private fun eventUri(eventId: Long) = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)

    /** The first visible calendar the app may write to, the primary one first; null when none. */
    private fun calendarId(context: Context): Long? =
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.VISIBLE} = 1 AND " +
                "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ${CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR}",
            null,
            "${CalendarContract.Calendars.IS_PRIMARY} DESC",
        )?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
}
