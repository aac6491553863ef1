// Stand-in for Firebase Cloud Messaging's service: an intent started at it reaches onNewToken when
// it carries a "token" extra, else onMessageReceived with its extras as the message.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras ?: Bundle()
        val token = extras.getString("token")
        if (token != null) onNewToken(token) else onMessageReceived(RemoteMessage(extras))
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?) = null
}
