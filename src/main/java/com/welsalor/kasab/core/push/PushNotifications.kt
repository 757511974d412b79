package com.welsalor.kasab.core.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.welsalor.kasab.MainActivity
import com.welsalor.kasab.R

/**
 * Tampilan + ekstra notifikasi push. Satu sumber untuk bentuk notifikasi, channel,
 * dan intent-ekstranya.
 *
 * Ekstra di-allowlist di sini; id record divalidasi UUID sebelum rute.
 */
object PushNotifications {

    /**
     * Renaming this id creates a new channel, and user settings made on the old channel do not
     * carry over.
     */
    const val CHANNEL_ID = "kasab_push"
    const val EXTRA_OPEN = "open"
    const val EXTRA_JOB_ID = "job_id"
    const val EXTRA_ARTICLE_ID = "article_id"

    // Format UUID untuk id record sebelum dirakit menjadi rute.
    private val UUID_RE = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    /**
     * Pemetaan (open + id) ke rute aplikasi berdasarkan whitelist.
     * id record divalidasi UUID sebelum rute; id tak valid → "job" ke Beranda, "article"
     * ke daftar artikel; mode tak dikenal → null.
     */
    fun routeForOpen(
        open: String?,
        jobId: String? = null,
        articleId: String? = null,
    ): String? = when (open) {
        "dashboard" -> "home"
        "sosmed" -> "sosmed"
        "review" -> "review"
        "admin_pending" -> "admin"
        "job" -> jobId?.takeIf { it.isNotBlank() && UUID_RE.matches(it) }
            ?.let { "job/$it" } ?: "home"
        "article" -> articleId?.takeIf { it.isNotBlank() && UUID_RE.matches(it) }
            ?.let { "article/$it" } ?: "articles"
        else -> null
    }

    /** Pastikan channel ada (idempoten; channel yang sudah ada → no-op). */
    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so its name and description stay as first
        // created.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.push_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = context.getString(R.string.push_channel_desc) }
        mgr.createNotificationChannel(channel)
    }

    /** Bangun & tampilkan notifikasi. Tap membuka MainActivity + ekstranya. */
    fun show(
        context: Context,
        title: String,
        body: String,
        open: String,
        jobId: String = "",
        articleId: String = "",
    ) {
        // The channel is created before the permission check, so it exists even when nothing is
        // shown.
        ensureChannel(context)
        // POST_NOTIFICATIONS runtime (Android 13+). Belum diberi → notifikasi tidak
        // ditampilkan; channel tetap siap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        // One key per open+ids combination, e.g. "sosmed" when both ids are empty. Its hash serves
        // as both the PendingIntent request code and the notification id, so a repeat with the
        // same key replaces the earlier notification.
        val key = open + jobId + articleId
        val tap = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets this start from a non-activity context. SINGLE_TOP reuses an existing
            // top MainActivity instead of stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_OPEN, open)
            // Empty ids are left out, so the receiver reads null and routeForOpen falls back to
            // "home" or "articles".
            if (jobId.isNotEmpty()) putExtra(EXTRA_JOB_ID, jobId)
            if (articleId.isNotEmpty()) putExtra(EXTRA_ARTICLE_ID, articleId)
        }
        // Extras do not distinguish PendingIntents, so the request code keeps different keys
        // apart. UPDATE_CURRENT refreshes the extras for the same key. Android 12+ requires an
        // explicit mutability flag.
        val pending = PendingIntent.getActivity(
            context,
            key.hashCode(),
            tap,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        NotificationManagerCompat.from(context).notify(key.hashCode(), notification)
    }
}
