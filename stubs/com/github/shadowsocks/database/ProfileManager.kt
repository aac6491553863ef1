// Stand-in for the shadowsocks core library: the profiles, kept across runs in SharedPreferences.
package com.github.shadowsocks.database

import android.content.Context
import com.github.shadowsocks.Core
import java.util.Collections

object ProfileManager {
    /** Names of the servers that did not answer Core.tcpingg since the app started. */
    val unreachable: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private val prefs get() = Core.app.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    fun createProfile(profile: Profile = Profile()): Profile {
        profile.id = prefs.getLong("nextId", 1)
        prefs.edit().putLong("nextId", profile.id + 1).putString(profile.id.toString(), profile.toJson()).apply()
        return profile
    }

    fun updateProfile(profile: Profile) = prefs.edit().putString(profile.id.toString(), profile.toJson()).apply()

    fun getProfile(id: Long) = prefs.getString(id.toString(), null)?.let { Profile.fromJson(it) }

    fun getAllProfiles(): List<Profile>? =
        prefs.all.filterKeys { it != "nextId" }.values.map { Profile.fromJson(it as String) }.sortedBy { it.id }

    /** The profiles whose server answered, or was not pinged yet. */
    fun getAllMyProfiles() = getAllProfiles()?.filter { it.formattedName !in unreachable }

    fun clear() {
        val editor = prefs.edit()
        prefs.all.keys.filter { it != "nextId" }.forEach { editor.remove(it) }
        editor.apply()
    }
}
