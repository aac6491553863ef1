/*
 * Launches the app as a user would, with a list server serving stubs/list on the port of
 * R.string.requestUrl. Prints the visible texts of the splash screen, then those of the screen its
 * start button opens.
 */
package com.privomex.vpn.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import listserver.ListServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The start, not a test: runs the app with the list server stand-in and prints each screen's texts. */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * Walks the view tree depth first in child order, skipping anything not visible along with its
     * children, and keeps non-blank TextView texts, button labels included.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Suppress("UNCHECKED_CAST")
    private fun show(intent: Intent, ready: (Activity) -> Boolean = { true }) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get().also {
            waitFor { ready(it) }
            println("== ${it.javaClass.simpleName}: " + texts(it.window.decorView).joinToString(" | "))
        }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = ListServer.start(Uri.parse(app.getString(R.string.requestUrl)).port, File("stubs/list"))
        // until the list request and the ad load have answered
        val splash = show(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) {
            it.findViewById<TextView>(R.id.buttonstart).run { text == app.getString(R.string.turbovpn_splash_text) || !isShown }
        }
        splash.findViewById<View>(R.id.buttonstart).performClick()
        // The activity the start button asked for is built from that recorded intent.
        show(shadowOf(splash).nextStartedActivity)
        server.stop(0)
    }
}
