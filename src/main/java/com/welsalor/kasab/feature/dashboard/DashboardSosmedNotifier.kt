package com.welsalor.kasab.feature.dashboard

import android.content.Context
import androidx.compose.runtime.State
import com.welsalor.kasab.core.push.SosmedReminder

/** Memicu pengingat sosmed untuk platform yang belum diisi pada state dashboard. */
fun notifySosmedReminder(context: Context, state: State<DashboardUiState>) {
    // This reads the state once, so later changes to sosmedMissing do not trigger another
    // reminder.
    SosmedReminder.notifyIfNeeded(context, state.value.sosmedMissing)
}
