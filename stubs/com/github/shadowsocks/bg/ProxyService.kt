// Stand-in for the shadowsocks VPN service, a device stand-in: a tun device and the native proxy
// are not on this machine, so it runs in-process, moves through its states and carries no traffic.
package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService.State
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

class ProxyService : IShadowsocksService {
    val callbacks = LinkedHashSet<ShadowsocksConnection.Callback>()
    private val handler = Handler(Looper.getMainLooper())
    private var current = State.Idle
    override val state get() = current.ordinal

    private fun report(state: State, msg: String? = null) {
        current = state
        val name = ProfileManager.getProfile(DataStore.profileId)?.formattedName
        callbacks.toList().forEach { it.stateChanged(state, name, msg) }
    }

    fun start() {
        if (ProfileManager.getProfile(DataStore.profileId) == null) return report(State.Stopped, "profile not found")
        report(State.Connecting)
        handler.post { if (current == State.Connecting) report(State.Connected) }
    }

    fun stop() {
        report(State.Stopping)
        handler.post { report(State.Stopped) }
    }

    fun reload() {
        if (current.canStop) start()
    }
}
