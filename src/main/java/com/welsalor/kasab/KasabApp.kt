/*
 * Prepares the process at startup by loading the native SQLCipher library, setting up push
 * notifications, and starting Firebase Messaging registration, whose failure is only logged.
 */
package com.welsalor.kasab

import android.app.Application
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.welsalor.kasab.core.push.PushNotifications

class KasabApp : Application() {
    /**
     * Application.onCreate runs once per process, before any activity, service or receiver is
     * created, so these steps finish before MainActivity starts.
     */
    override fun onCreate() {
        super.onCreate()
        // Library native SQLCipher untuk database terenkripsi.
        System.loadLibrary("sqlcipher")
        PushNotifications.ensureChannel(this)
        // Best-effort: kegagalan register FCM hanya dicatat.
        FirebaseMessaging.getInstance().register().addOnFailureListener { e ->
            Log.w(TAG, "FCM register gagal: ${e.javaClass.simpleName}")
        }
    }

    private companion object {
        const val TAG = "KasabApp"
    }
}
