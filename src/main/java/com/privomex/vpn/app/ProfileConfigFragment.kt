/*
 * Loads the current profile into five text preferences, flags DataStore.dirty on any edit, and
 * writes the texts back through ProfileManager.updateProfile. Saving happens from the apply menu
 * item or from the positive answer of ProfileConfigActivity's unsaved changes dialog, which
 * arrives as a fragment result keyed by that dialog's class name. The negative answer finishes
 * without saving.
 */
package com.privomex.vpn.app

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

/**
 * Edits the current profile (DataStore.profileId). Changes stay in the preferences until apply, or
 * yes in the unsaved changes dialog, saves them.
 */
class ProfileConfigFragment : PreferenceFragmentCompat() {
    private lateinit var profile: Profile

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_profile, rootKey)
        setHasOptionsMenu(true)
        // With no current profile there is nothing to edit.
        profile = ProfileManager.getProfile(DataStore.profileId) ?: return requireActivity().finish()
        // Reset when the screen opens, so a flag left by an earlier editing session does not carry
        // over.
        DataStore.dirty = false
        // findPreference with !! throws if any of these keys is missing from R.xml.pref_profile;
        // the port is held as text here and parsed back in saveAndExit.
        mapOf("name" to profile.name, "host" to profile.host, "remotePort" to profile.remotePort.toString(),
            "password" to profile.password, "method" to profile.method).forEach { (key, value) ->
            findPreference<EditTextPreference>(key)!!.apply {
                text = value
                // Returning true lets the new text be stored while marking the profile as changed.
                setOnPreferenceChangeListener { _, _ ->
                    DataStore.dirty = true
                    true
                }
            }
        }
        // The bundle carries the pressed button under "which"; any other button, such as neutral,
        // matches neither branch and leaves the screen open.
        parentFragmentManager.setFragmentResultListener(
            ProfileConfigActivity.UnsavedChangesDialogFragment::class.java.name, this) { _, result ->
            when (result.getInt("which")) {
                DialogInterface.BUTTON_POSITIVE -> saveAndExit()
                DialogInterface.BUTTON_NEGATIVE -> requireActivity().finish()
            }
        }
    }

    /**
     * Missing text reads as an empty string, so saving never puts null into the profile.
     */
    private fun text(key: String) = findPreference<EditTextPreference>(key)!!.text ?: ""

    private fun saveAndExit() {
        profile.name = text("name")
        profile.host = text("host")
        // A port that does not parse as an Int, such as "", "abc" or "99999999999", keeps the old
        // port; "8389" becomes 8389.
        profile.remotePort = text("remotePort").toIntOrNull() ?: profile.remotePort
        profile.password = text("password")
        profile.method = text("method")
        ProfileManager.updateProfile(profile)
        DataStore.dirty = false
        requireActivity().finish()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) = inflater.inflate(R.menu.profile_config_menu, menu)

    /**
     * Only apply is handled here; false leaves every other item, such as home, unconsumed by this
     * fragment.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_apply -> {
            saveAndExit()
            true
        }
        else -> false
    }
}
