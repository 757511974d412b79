package com.welsalor.kasab.core.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.cache.DueReminderEntity
import com.welsalor.kasab.core.calendar.ScheduleEntry
import com.welsalor.kasab.core.location.KasabDb
import com.welsalor.kasab.core.push.PushNotifications
import com.welsalor.kasab.core.session.Roles

/**
 * On-device reminders for jobs, driven by the authenticated worker's own
 * assignments. The schedule is persisted so it can be re-armed with
 * [rescheduleAll].
 *
 * State is partitioned per user: a reminder is scoped to the signed-in
 * worker's subject, and [clear] only cancels the current user's reminders.
 */
object DueReminders {

    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** Reminder kinds in alarm order. */
    private val KINDS = listOf("START-60", "START", "DUE-24")

    /** Delivery window length for each alarm. */
    private const val WINDOW_MS = 10 * 60 * 1000L

    private const val HOUR_MS = 60 * 60 * 1000L

    /**
     * Minimum gap (ms) between a work window's start and its due time before a
     * 24h pre-deadline reminder is armed.
     */
    private const val LONG_WINDOW_MS = 2 * DAY_MS

    private fun userId(context: Context): String =
        Roles.subject(AppGraph.get(context).client.accessToken)

    private fun dao(context: Context) = KasabDb.get(context).scheduleCache()

    /** Schedule (or reschedule) reminders for one assignment, against the current user. */
    suspend fun schedule(context: Context, entry: ScheduleEntry) {
        val uid = userId(context)
        if (uid.isEmpty()) return
        val dao = dao(context)
        // The row is stored before arming so [rescheduleAll] can re-arm it later.
        dao.putReminders(
            listOf(
                DueReminderEntity(
                    entry.assignmentId, uid, entry.jobId, entry.jobTitle, entry.startedAtMillis, entry.dueAtMillis,
                ),
            ),
        )
        armAll(context, entry.assignmentId, entry.jobId, entry.jobTitle, entry.startedAtMillis, entry.dueAtMillis)
    }

    /**
     * Drop the current user's reminders for any assignment not in [keep].
     * Reminders belonging to other users on this device are left untouched.
     */
    suspend fun removeMissing(context: Context, keep: Set<String>) {
        val uid = userId(context)
        if (uid.isEmpty()) return
        val dao = dao(context)
        val stale = dao.reminders(uid).filterNot { it.assignmentId in keep }
        // [cancel] also deletes each stale row for this user.
        stale.forEach { cancel(context, it.assignmentId) }
    }

    /** Cancel every reminder for the current user, then clear the stored reminders. */
    suspend fun clear(context: Context) {
        val uid = userId(context)
        if (uid.isEmpty()) return
        val dao = dao(context)
        dao.reminders(uid).forEach { cancel(context, it.assignmentId) }
        dao.deleteReminders(uid)
    }

    suspend fun cancel(context: Context, assignmentId: String) {
        val uid = userId(context)
        if (uid.isNotEmpty()) dao(context).deleteReminder(uid, assignmentId)
        // Alarms are cancelled even without a signed-in user, because their request codes do not
        // include the user.
        KINDS.forEach { cancelAlarm(context, assignmentId, it) }
    }

    /** Re-create every stored reminder for the current user, e.g. after a reboot. */
    suspend fun rescheduleAll(context: Context) {
        val uid = userId(context)
        if (uid.isEmpty()) return
        dao(context).reminders(uid).forEach { r ->
            if (r.startedAt > 0 || r.dueAt > 0) {
                armAll(context, r.assignmentId, r.jobId, r.jobTitle, r.startedAt, r.dueAt)
            }
        }
    }

    /**
     * Fire a reminder. Called by the receiver with the alarm's extras; nothing
     * is posted when the job title is missing.
     */
    fun post(context: Context, intent: Intent) {
        val jobId = intent.getStringExtra("jobId").orEmpty()
        val label = intent.getStringExtra("label").orEmpty()
        val jobTitle = intent.getStringExtra("jobTitle").orEmpty()
        // The label may be empty, but the title may not.
        if (jobTitle.isEmpty()) return
        PushNotifications.show(context, "Pengingat pekerjaan", "$label: $jobTitle", "job", jobId)
    }

    /**
     * Arm every kind for a job. Start reminders need a real start time; the 24h
     * pre-deadline one is added only when the window is long enough. A kind
     * whose trigger time has already passed is cancelled instead of armed.
     */
    private fun armAll(context: Context, assignmentId: String, jobId: String, jobTitle: String, startedAt: Long, dueAt: Long) {
        if (startedAt > 0) {
            // This fires one hour before start. If the start is less than an hour away, the time
            // has passed and this kind is cancelled.
            arm(context, assignmentId, "START-60", "1 jam lagi waktunya mulai", startedAt - HOUR_MS, jobId, jobTitle)
            arm(context, assignmentId, "START", "Waktunya mulai kerja", startedAt, jobId, jobTitle)
        }
        // 24h-before-due is only armed when the gap between start and due exceeds LONG_WINDOW_MS.
        if (dueAt - startedAt > LONG_WINDOW_MS) {
            arm(context, assignmentId, "DUE-24", "24 jam lagi batas kirim laporan", dueAt - DAY_MS, jobId, jobTitle)
        }
    }

    private fun arm(context: Context, assignmentId: String, kind: String, label: String, triggerAt: Long, jobId: String, jobTitle: String) {
        // A trigger time in the past cancels that kind instead of arming it, so an alarm left from
        // an earlier schedule for this kind cannot still fire.
        if (triggerAt <= System.currentTimeMillis()) {
            cancelAlarm(context, assignmentId, kind)
            return
        }
        val alarm = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = PendingIntent.getBroadcast(
            context,
            code(assignmentId, kind),
            intentFor(context, assignmentId, kind, label, jobId, jobTitle),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Windowed alarm: delivered within WINDOW_MS of the trigger time.
        alarm.setWindow(AlarmManager.RTC_WAKEUP, triggerAt, WINDOW_MS, pending)
    }

    private fun cancelAlarm(context: Context, assignmentId: String, kind: String) {
        val alarm = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = PendingIntent.getBroadcast(
            context,
            code(assignmentId, kind),
            intentFor(context, assignmentId, kind, "", "", ""),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        alarm.cancel(pending)
    }

    private fun intentFor(context: Context, assignmentId: String, kind: String, label: String, jobId: String, jobTitle: String) =
        Intent(context, DueReminderReceiver::class.java).apply {
            action = "com.welsalor.kasab.DUE_REMINDER"
            putExtra("assignmentId", assignmentId)
            putExtra("kind", kind)
            putExtra("label", label)
            putExtra("jobId", jobId)
            putExtra("jobTitle", jobTitle)
        }

    /**
     * The request code, together with the intent's action and component, identifies the alarm's
     * PendingIntent. Extras are not part of the match, so each assignment and kind pair keeps one
     * alarm that later calls replace or cancel.
     */
    private fun code(assignmentId: String, kind: String): Int = "$assignmentId$kind".hashCode()
}
