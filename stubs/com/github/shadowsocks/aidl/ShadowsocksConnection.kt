// Stand-in for the shadowsocks core library: a client's connection to the service stand-in, which
// runs in this process, so its binder never dies.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService

class ShadowsocksConnection(listenForDeath: Boolean = false) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats) {}
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    private val handler = Handler(Looper.getMainLooper())
    private var callback: Callback? = null

    /** Traffic updates come every this many ms while the service is connected; 0 stops them. */
    var bandwidthTimeout = 0L
        set(value) {
            field = value
            handler.removeCallbacks(update)
            if (value > 0) handler.postDelayed(update, value)
        }
    private val update: Runnable = Runnable {
        // Stats here are always all zero, unlike the library's service, which sends measured
        // traffic.
        if (Core.service.state == BaseService.State.Connected.ordinal) callback?.trafficUpdated(0, TrafficStats())
        bandwidthTimeout = bandwidthTimeout
    }

    fun connect(context: Context, callback: Callback) {
        this.callback = callback
        Core.service.callbacks += callback
        callback.onServiceConnected(Core.service)
    }

    fun disconnect(context: Context) {
        callback?.let { Core.service.callbacks -= it }
        callback = null
    }
}
