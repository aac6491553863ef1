package com.privomex.vpn.app

import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.github.shadowsocks.database.ProfileManager
import listserver.ListServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ready = app.getString(R.string.turbovpn_splash_text)

    /**
     * The server is stopped even when the block throws, so the next test can bind the same port.
     */
    private fun <T> serving(list: String, block: () -> T): T {
        val file = File.createTempFile("list", "").apply { writeText(list); deleteOnExit() }
        // The port comes from the app's own request URL, so the activity's request reaches this
        // server.
        val server = ListServer.start(Uri.parse(app.getString(R.string.requestUrl)).port, file)
        try {
            return block()
        } finally {
            server.stop(0)
        }
    }

    /**
     * By default waits for the ready text; a test can pass another condition, such as the button
     * being hidden.
     */
    private fun launch(until: (SplashActivity) -> Boolean = { it.findViewById<Button>(R.id.buttonstart).text == ready }) =
        Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { activity -> waitFor { until(activity) } }

    private fun names() = ProfileManager.getAllProfiles()!!.map { it.formattedName }
    private fun countries() = app.getSharedPreferences(app.packageName, 0).getString("country", null)

    @Test
    fun remoteListReplacesProfiles() {
        // An existing profile that the remote list must replace.
        ProfileManager.createProfile()
        // A reply with version 23 reaches the ready state, while 24 below leads to the update
        // dialog.
        serving(serverList(23, "FR,IT", ssUrl("aes-256-gcm", "p:w", "127.0.0.1:9001", "FR-Paris"))) { launch() }
        assertEquals(listOf("FR-Paris"), names())
        val profile = ProfileManager.getAllProfiles()!![0]
        // A password holding a colon survives, since only the first colon of method:password
        // splits the two.
        assertEquals(listOf("127.0.0.1", 9001, "p:w", "aes-256-gcm"), listOf(profile.host, profile.remotePort, profile.password, profile.method))
        assertEquals("FR,IT", countries())
    }

    @Test
    fun newerVersionAsksForUpdate() {
        val activity = serving(serverList(24, "FR", ssUrl("aes-256-gcm", "pw", "127.0.0.1:9001", "FR-Paris"))) {
            launch { it.findViewById<View>(R.id.buttonstart).visibility == View.INVISIBLE }
        }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button opens the store page of this package.
        assertEquals("market://details?id=com.privomex.vpn.app", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun noServerTakesBundledListOnFirstRunOnly() {
        launch()
        assertEquals(listOf("US-New York", "DE-Frankfurt", "GB-London", "NL-Amsterdam"), names())
        assertEquals("US,DE,GB,NL", countries())
        // A second launch with no server must not add the bundled list again: still four profiles.
        launch()
        assertEquals(4, names().size)
    }

    @Test
    fun replyWithoutPackageNameTakesBundledList() {
        // A reply whose package part differs is ignored, and the bundled countries and four
        // profiles are used.
        serving(serverList(23, "FR", ssUrl("aes-256-gcm", "pw", "127.0.0.1:9001", "FR-Paris"), pkg = "other.app")) { launch() }
        assertEquals("US,DE,GB,NL", countries())
        assertEquals(4, names().size)
    }

    @Test
    fun startButtonOpensMainScreen() {
        val activity = launch()
        activity.findViewById<View>(R.id.buttonstart).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
