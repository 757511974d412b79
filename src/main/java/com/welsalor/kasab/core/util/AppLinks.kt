package com.welsalor.kasab.core.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import java.util.Locale

/** Opens a brand's social profile in the platform's app, else the web. */
object AppLinks {
    /**
     * Keys must be lowercase because lookups lowercase platformKey first. A platform missing here
     * skips the app and store steps and opens in a browser.
     */
    val PLATFORM_PACKAGES = mapOf(
        "facebook" to "com.facebook.katana",
        "instagram" to "com.instagram.android",
        "threads" to "com.instagram.barcelona",
        "tiktok" to "com.ss.android.ugc.trill",
        "youtube" to "com.google.android.youtube",
    )

    /**
     * Opens [profileUrl] in the platform's app when installed, else the platform's Play Store page,
     * else the URL in any browser.
     */
    fun openPlatform(context: Context, platformKey: String, profileUrl: String) {
        // The URL is checked before any package lookup, so a rejected URL opens nothing, not even
        // the store page.
        val safeUrl = safeWebUrl(profileUrl) ?: return
        val pkg = PLATFORM_PACKAGES[platformKey.lowercase()]
        if (pkg != null) {
            // setPackage pins the intent to that one app. If the app is absent, the start fails
            // and open returns false, so the fallbacks run.
            val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl)).setPackage(pkg)
            if (open(context, appIntent)) return
            // App not installed → open its Play Store page in the Play app.
            if (open(context, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))) return
            // Web store page, for devices where nothing handles market: links.
            if (open(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))) return
        }
        // No platform app → the website in any browser. Covers platforms not listed above.
        open(context, Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl)))
    }

    /**
     * Opens [platformKey]'s own app package (its launcher) when installed, else its
     * Play Store page. Does nothing for platforms without a known package.
     */
    fun openPlatformApp(context: Context, platformKey: String) {
        val pkg = PLATFORM_PACKAGES[platformKey.lowercase()] ?: return
        val launch = context.packageManager.getLaunchIntentForPackage(pkg)
        // getLaunchIntentForPackage gives null when the package is not installed or has no
        // launcher activity.
        if (launch != null && open(context, launch)) return
        if (open(context, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))) return
        open(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
    }

    /**
     * A brand's social link is user-supplied. Only open genuine http(s) URLs — a `javascript:`/`data:`/`app:`
     * scheme (or anything else) must never become an Intent target. Returns the trimmed URL, or null.
     */
    private fun safeWebUrl(raw: String): String? {
        val url = raw.trim()
        if (url.isEmpty()) return null
        val scheme = url.substringBefore("://", "").lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return null
        // URLs over 2,048 characters are rejected as well.
        return if (url.length > 2_048) null else url
    }

    /**
     * Returns false instead of throwing, so each caller can try its next fallback.
     */
    private fun open(context: Context, intent: Intent): Boolean = try {
        // Needed because context may not be an Activity, and a start from outside an Activity
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }
}
