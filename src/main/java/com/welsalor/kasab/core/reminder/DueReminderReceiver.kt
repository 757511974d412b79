package com.welsalor.kasab.core.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the alarms that [DueReminders] arms and posts their reminder. */
class DueReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        DueReminders.post(context, intent)
    }
}
