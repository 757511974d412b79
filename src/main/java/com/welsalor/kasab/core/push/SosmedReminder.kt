package com.welsalor.kasab.core.push

import android.content.Context
import androidx.core.content.edit

/**
 * Pengingat akun sosmed yang belum lengkap. Notifikasi membawa daftar platform yang
 * TERSISA. Re-notify HANYA saat daftar-tersisa berubah, ATAU +24 jam setelah
 * notifikasi terakhir — dedupe persisten lintas relaunch.
 */
object SosmedReminder {

    private const val PREFS = "kasab_notice"
    private const val KEY_MISSING = "sosmed_notified_missing"
    private const val KEY_TIME = "sosmed_notified_at"
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** Tampilkan notifikasi bila ada yang tersisa dan tak terdedupe. */
    fun notifyIfNeeded(context: Context, missing: List<String>) {
        if (missing.isEmpty()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastMissing = prefs.getString(KEY_MISSING, "").orEmpty()
        val lastAt = prefs.getLong(KEY_TIME, 0L)
        val now = System.currentTimeMillis()
        // Sorted so order is irrelevant: ["tiktok","ig"] gives "ig,tiktok".
        val signature = missing.sorted().joinToString(",")
        // Same set 23 h later is skipped; a changed set or 24 h passed shows again. A clock set
        // backwards gives a negative gap and stays deduped.
        if (signature == lastMissing && now - lastAt < DAY_MS) return // terdedupe
        PushNotifications.show(
            context,
            title = "Lengkapi akun sosmed",
            body = "Lengkapi akun sosmed yang tersisa: " +
                missing.joinToString(", ") + ". Gunakan akun personal.",
            open = "sosmed",
        )
        // This is saved even when show returned early for missing permission.
        prefs.edit {
            putString(KEY_MISSING, signature)
            putLong(KEY_TIME, now)
        }
    }

    /** Bersihkan status dedupe. */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { clear() }
    }
}
