// Stand-in for Firebase Cloud Messaging's message, made from an intent's extras: "from" is the
// sender, "body" the notification's body, every other extra the data payload.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(extras: Bundle) {
    class Notification(val body: String?)

    val from: String? = extras.getString("from")
    val notification = extras.getString("body")?.let { Notification(it) }
    val data: Map<String, String> = extras.keySet().filter { it != "from" && it != "body" }.associateWith { extras.get(it).toString() }
}
