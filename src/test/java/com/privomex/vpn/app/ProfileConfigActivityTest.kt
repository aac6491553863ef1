/*
 * Opens ProfileConfigActivity on a profile created for each test, edits through the fragment's
 * preferences, and checks what ProfileManager holds afterwards and whether the activity finishes.
 * The fields are initialised in order: the profile must exist and DataStore.profileId must be set
 * before setup() creates the fragment, which reads the profile at that point.
 */
package com.privomex.vpn.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileConfigActivityTest {
    private val id = ProfileManager.createProfile(Profile(name = "US-New York", host = "127.0.0.1", remotePort = 8388, password = "pw")).id
    /**
     * profileId is set after buildActivity but before setup, so the fragment created during setup
     * loads this profile.
     */
    private val activity = Robolectric.buildActivity(ProfileConfigActivity::class.java).also { DataStore.profileId = id }.setup().get()
    private val fragment = activity.supportFragmentManager.findFragmentById(R.id.content) as ProfileConfigFragment

    private fun pref(key: String) = fragment.findPreference<EditTextPreference>(key)!!
    /**
     * Goes through callChangeListener as a user edit would, so the fragment's listener sets
     * DataStore.dirty; the text is written only if the listener accepts.
     */
    private fun rename() = pref("name").run { if (callChangeListener("UK-London")) text = "UK-London" }
    private fun name() = ProfileManager.getProfile(id)!!.name

    /**
     * Makes an edit, presses back so the unsaved changes dialog appears, then presses the given
     * button and lets its result reach the fragment.
     */
    private fun backThenPress(button: Int) {
        rename()
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsCurrentProfile() {
        // The method is expected to read aes-256-gcm even though the test profile sets none.
        assertEquals(listOf("US-New York", "127.0.0.1", "8388", "pw", "aes-256-gcm"),
            listOf("name", "host", "remotePort", "password", "method").map { pref(it).text })
    }

    @Test
    fun applySavesAndCloses() {
        rename()
        assertTrue(DataStore.dirty)
        shadowOf(activity).clickMenuItem(R.id.action_apply)
        assertEquals("UK-London", name())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backNoLeavesUnsaved() {
        backThenPress(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("US-New York", name())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backYesSaves() {
        backThenPress(DialogInterface.BUTTON_POSITIVE)
        assertEquals("UK-London", name())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backCancelStays() {
        backThenPress(DialogInterface.BUTTON_NEUTRAL)
        // Neutral keeps the activity open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backWithoutChangeLeaves() {
        activity.onBackPressed()
        // With no edit made, back finishes at once.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeButtonLeaves() {
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pluginHelpShowsMessage() {
        // The launcher's answer is faked: an OK carrying a help message extra is expected to show
        // that message in a dialog.
        activity.pluginHelp.launch(Intent())
        val help = Intent().putExtra("com.github.shadowsocks.plugin.EXTRA_HELP_MESSAGE", "Plugin help")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, help)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Plugin help", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text)
    }
}
