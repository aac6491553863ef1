package com.privomex.vpn.app

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when the registration token is updated or initially generated.
     */
    override fun onNewToken(token: String) {
        Log.d("MyFirebaseMsgService", "Refreshed token: $token")

        sendRegistrationToServer(token)
    }

    /**
     * Runs for data messages, and for notification messages only while the app is in the
     * foreground. In the background the system tray shows notifications without calling this.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.data)

            scheduleJob()
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // notification is null for data-only messages, so this block is skipped for them.
            Log.d("MyFirebaseMsgService", "Message Notification Body: ${it.body}")
        }
    }

    private fun scheduleJob() {
    }

    /**
     * Only logs the token; it is not sent anywhere.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String?) {
        Log.d("MyFirebaseMsgService", "sendRegistrationTokenToServer($token)")
    }
}
