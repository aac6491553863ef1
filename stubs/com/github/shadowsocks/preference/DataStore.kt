// Stand-in for the shadowsocks core library: the app's settings, kept across runs in SharedPreferences.
package com.github.shadowsocks.preference

import android.content.Context
import androidx.preference.PreferenceDataStore
import com.github.shadowsocks.Core

object DataStore {
    /**
     * Unset until assigned here, unlike the library, which builds its own store; reading profileId
     * earlier throws.
     */
    lateinit var publicStore: PublicStore
    var profileId: Long
        get() = publicStore.getLong("profileId", 0)
        set(value) = publicStore.putLong("profileId", value)
    /** Set while the profile editor holds unsaved changes. */
    var dirty = false
    val connectionTestURL get() = publicStore.getString("connectionTestURL", null) ?: "http://connectivitycheck.gstatic.com/generate_204"
}

class PublicStore : PreferenceDataStore() {
    private val prefs get() = Core.app.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
    private val listeners = LinkedHashSet<OnPreferenceDataStoreChangeListener>()

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.add(listener)
    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.remove(listener)

    override fun getString(key: String, defValue: String?) = prefs.getString(key, defValue)
    override fun getLong(key: String, defValue: Long) = prefs.getLong(key, defValue)
    override fun putString(key: String, value: String?) = changed(key, prefs.edit().putString(key, value))
    override fun putLong(key: String, value: Long) = changed(key, prefs.edit().putLong(key, value))

    private fun changed(key: String, editor: android.content.SharedPreferences.Editor) {
        editor.apply()
        listeners.toList().forEach { it.onPreferenceDataStoreChanged(this, key) }
    }
}
