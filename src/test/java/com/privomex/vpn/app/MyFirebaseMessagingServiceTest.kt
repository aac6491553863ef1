/*
 * Starts MyFirebaseMessagingService three times, with a token, a full message and a message
 * holding only a sender. Then checks the exact log lines under its tag, in order.
 */
package com.privomex.vpn.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private fun push(intent: Intent) = Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun logsTokenAndMessages() {
        push(Intent().putExtra("token", "t1"))
        push(Intent().putExtra("from", "sender").putExtra("k", "v").putExtra("body", "hello"))
        // A message with neither data nor body logs only its sender.
        push(Intent().putExtra("from", "quiet"))
        assertEquals(
            listOf("Refreshed token: t1", "sendRegistrationTokenToServer(t1)", "From: sender", "Message data payload: {k=v}",
                "Message Notification Body: hello", "From: quiet"),
            ShadowLog.getLogsForTag("MyFirebaseMsgService").map { it.msg })
    }
}
