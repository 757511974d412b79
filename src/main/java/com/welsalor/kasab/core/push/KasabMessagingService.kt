/*
 * Handles push callbacks for the app. Token and installation changes are passed to the app graph's
 * push registrar. Each incoming message is shown as a notification, and then cached data is
 * invalidated. The cache work runs on the application scope, so the callback does not wait for it.
 * Caches keyed by user are dropped only when a subject can be read from the in-memory access
 * token.
 */
package com.welsalor.kasab.core.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welsalor.kasab.R
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.session.Roles
import kotlinx.coroutines.launch

/** Service push: meneruskan token ke registrar dan menampilkan notifikasi
 *  lewat [PushNotifications.show]. */
class KasabMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Token berganti → lapor ulang ke server.
        val graph = AppGraph.get(applicationContext)
        // The value is recorded before registerAsync starts, in the same order as onRegistered
        // below.
        graph.pushRegistrar.onRegistered(token)
        graph.pushRegistrar.registerAsync()
    }

    override fun onRegistered(installationId: String) {
        val graph = AppGraph.get(applicationContext)
        graph.pushRegistrar.onRegistered(installationId)
        graph.pushRegistrar.registerAsync()
    }

    override fun onUnregistered(installationId: String) {
        AppGraph.get(applicationContext).pushRegistrar.onUnregistered(installationId)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val open = message.data["open"].orEmpty()
        val jobId = message.data["job_id"].orEmpty()
        val articleId = message.data["article_id"].orEmpty()
        val title = message.notification?.title
            ?: message.data["title"].orEmpty().ifEmpty { getString(R.string.app_name) }
        // The body has no app-name fallback, so it may be empty.
        val body = message.notification?.body ?: message.data["body"].orEmpty()
        PushNotifications.show(applicationContext, title, body, open, jobId, articleId)

        val graph = AppGraph.get(applicationContext)
        graph.applicationScope.launch {
            // Notification caches are cleared even when no user can be identified below.
            graph.cacheStore.notifications.clear()
            graph.cacheStore.notificationState.clear()
            val userId = Roles.subject(graph.client.accessToken)
            // With no subject from the access token, the jobs and dashboard caches are left
            // untouched.
            if (userId.isEmpty()) return@launch
            // Push menandakan data baru: buang cache jobs & dashboard milik user ini.
            graph.cacheStore.jobs.deleteForUser(userId)
            graph.cacheStore.dashboard.delete(userId)
        }
    }
}
