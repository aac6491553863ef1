package com.privomex.vpn.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.hbb20.CountryCodePicker
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Tapping only queues the state changes; idle() on this shadow runs them.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Reports VPN permission as already granted before every test; a test that needs the
     * permission prompt overrides it.
     */
    @Before
    fun vpnPermissionGranted() = ShadowVpnService.setPrepareResult(null)

    /**
     * Each profile points at localhost; the port defaults to 8388, so a test passes one only when
     * reachability matters.
     */
    private fun profile(name: String, port: Int = 8388) = ProfileManager.createProfile(Profile(name = name, host = "127.0.0.1", remotePort = port))
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Taps connect and runs the queued work, which leaves the activity connected when a profile
     * exists.
     */
    private fun MainActivity.connected() = tap(R.id.img_connect).also { looper.idle() }
    /**
     * Binding port 0 yields a free port; the socket closes at once, so nothing listens there
     * afterwards.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun connectShowsServerThenStops() {
        profile("US-New York")
        val activity = launch()
        // Right after the tap, before idling, the status reads Connecting…; Connected arrives only
        // once the looper runs.
        activity.tap(R.id.img_connect)
        assertEquals("Connecting…", activity.text(R.id.update_ip_ui))
        looper.idle()
        assertEquals("Connected", activity.text(R.id.update_ip_ui))
        assertEquals("US-New York", activity.text(R.id.now_connect_server_text))
        // createdFromResId tells which drawable the button was given: ic_on while the service can
        // stop.
        assertEquals(R.drawable.ic_on, shadowOf(activity.findViewById<ImageView>(R.id.img_connect).drawable).createdFromResId)
        assertTrue(activity.shown(R.id.change_server) && activity.shown(R.id.now_connect_server))
        // The analytics line is expected to carry the profile name with its dash removed: "US-New
        // York" is logged as "USNew York".
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "v_Connectedtwo v_profile_name=USNew York, v_server_ip=127.0.0.1" })
        // the review flow needs the Play Store, which is not here
        assertFalse(activity.shown(R.id.oyver))
        // A second tap on the same button stops the service.
        activity.tap(R.id.img_connect)
        looper.idle()
        assertEquals(R.drawable.ic_off, shadowOf(activity.findViewById<ImageView>(R.id.img_connect).drawable).createdFromResId)
        assertFalse(activity.shown(R.id.change_server) || activity.shown(R.id.now_connect_server))
        assertEquals("Tap to connect", activity.text(R.id.update_ip_ui))
    }

    @Test
    fun startWithoutProfileShowsError() {
        val activity = launch()
        activity.connected()
        assertEquals("Error: profile not found", activity.findViewById<TextView>(R.id.snackbar_text).text)
    }

    @Test
    fun permissionIsAskedFirst() {
        profile("US-New York")
        // A non-null prepare intent makes the activity ask for VPN permission before connecting.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val activity = launch()
        // The first tap is answered with cancel, which shows the denial message; the second with
        // OK, which goes on to connect.
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            activity.tap(R.id.img_connect)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, null)
            looper.idle()
        }
        assertEquals("VPN permission denied", activity.findViewById<TextView>(R.id.snackbar_text).text)
        assertEquals("Connected", activity.text(R.id.update_ip_ui))
    }

    @Test
    fun countryChoiceConnectsToThatCountry() {
        val app = RuntimeEnvironment.getApplication()
        // The country list lives in preferences named after the package as comma-separated codes;
        // commit writes it before launch.
        app.getSharedPreferences(app.packageName, 0).edit().putString("country", "US,DE").commit()
        profile("US-New York")
        val germany = listOf(profile("DE-Berlin").id, profile("DE-Frankfurt").id)
        val activity = launch()
        activity.tap(R.id.baglan_layout)
        // Choosing DE in the picker is expected to connect to one of the two DE- profiles, never
        // the US one.
        activity.findViewById<CountryCodePicker>(R.id.country_code_picker).setCountryForNameCode("DE")
        looper.idle()
        assertEquals("Connected", activity.text(R.id.update_ip_ui))
        assertTrue(DataStore.profileId in germany)
        // Change server keeps to the chosen country: the new profile is again one of the German
        // ones.
        activity.tap(R.id.change_server)
        assertEquals("Connecting…", activity.text(R.id.update_ip_ui))
        looper.idle()
        assertTrue(DataStore.profileId in germany)
    }

    @Test
    fun changeServerReloads() {
        profile("US-New York")
        profile("DE-Berlin")
        val activity = launch()
        activity.connected()
        activity.tap(R.id.change_server)
        assertEquals("Connecting…", activity.text(R.id.update_ip_ui))
        looper.idle()
        // Which profile gets picked is not fixed, so only the match between the shown name and
        // DataStore.profileId is checked.
        assertEquals(ProfileManager.getProfile(DataStore.profileId)!!.name, activity.text(R.id.now_connect_server_text))
    }

    @Test
    fun serverCheckDropsSilentServers() {
        // The socket stays open for the whole test, so US-Up's port accepts connections while
        // DE-Down's was closed beforehand.
        ServerSocket(0).use { listening ->
            profile("US-Up", listening.localPort)
            profile("DE-Down", closedPort())
            val activity = launch()
            // Advances the looper clock 1.5 s so the scheduled server check starts; the checks
            // themselves finish on other threads, hence waitFor.
            looper.idleFor(Duration.ofMillis(1500))
            waitFor { ProfileManager.getAllMyProfiles()!!.size == 1 }
            assertEquals("US-Up", ProfileManager.getAllMyProfiles()!![0].name)
            // getAllMyProfiles leaves out the server that did not answer, while getAllProfiles
            // still holds both.
            assertEquals(2, ProfileManager.getAllProfiles()!!.size)
            // The checking indicator is still shown here and is expected to hide within another
            // 3.5 s of looper time.
            assertTrue(activity.shown(R.id.checkserver))
            looper.idleFor(Duration.ofMillis(3500))
            assertFalse(activity.shown(R.id.checkserver))
        }
    }

    @Test
    fun trafficOfAllProfilesShows() {
        profile("US-New York")
        val activity = launch()
        // Traffic for profile 0 is shown, with the 4,000,000 byte total in its formatted size.
        activity.trafficUpdated(0, TrafficStats(2000, 3000, 4000000, 5000000))
        val shown = activity.text(R.id.stats)
        assertTrue(shown.contains(Formatter.formatFileSize(activity, 4000000)))
        // An update for profile 3 is expected to leave the bar unchanged.
        activity.trafficUpdated(3, TrafficStats(1, 1, 1, 1))
        assertEquals(shown, activity.text(R.id.stats))
        // while connected the service sends its (empty) traffic every 500 ms
        activity.connected()
        looper.idleFor(Duration.ofMillis(500))
        // Zero rates format as "0 B/s" after the upload arrow.
        assertTrue(activity.text(R.id.stats).contains("▲ 0 B/s"))
    }

    @Test
    fun statsTapTestsConnection() {
        profile("US-New York")
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers every path with 204 and no body, since -1 means no response length.
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        // Points the connection test at the local server on the port it was given.
        DataStore.publicStore.putString("connectionTestURL", "http://127.0.0.1:${server.address.port}/generate_204")
        val activity = launch()
        activity.connected()
        activity.tap(R.id.stats)
        // The test request runs on its own thread, so waitFor pumps the looper until the posted
        // result appears.
        waitFor { activity.text(R.id.stats).startsWith("Success: ") }
        server.stop(0)
        // After the server stops, a freshly closed port makes the next attempt fail.
        DataStore.publicStore.putString("connectionTestURL", "http://127.0.0.1:${closedPort()}/generate_204")
        activity.tap(R.id.stats)
        waitFor { activity.text(R.id.stats).startsWith("Failed: ") }
    }

    @Test
    fun serviceModeChangeRebinds() {
        profile("US-New York")
        val activity = launch()
        activity.connected()
        // Hiding the row first lets the assertion detect that the mode change redrew the connected
        // state.
        activity.findViewById<View>(R.id.now_connect_server).visibility = View.GONE
        // Writing serviceMode alone, with no tap, is expected to make the activity rebind and show
        // the server row again.
        DataStore.publicStore.putString("serviceMode", "vpn")
        assertTrue(activity.shown(R.id.now_connect_server))
    }
}
