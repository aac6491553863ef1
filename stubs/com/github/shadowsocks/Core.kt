// Stand-in for the shadowsocks core library (no registry here serves it): the members that this app
// calls, doing their work in-process. The VPN service itself is a device stand-in (bg/ProxyService).
package com.github.shadowsocks

import android.app.Application
import android.util.Log
import com.github.shadowsocks.bg.ProxyService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.PublicStore
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

object Core {
    lateinit var app: Application
    lateinit var service: ProxyService
    val analytics get() = Firebase.analytics

    /** A new process: the service is stopped, nothing listens and no server has been pinged yet. */
    fun init(app: Application) {
        this.app = app
        service = ProxyService()
        DataStore.publicStore = PublicStore()
        ProfileManager.unreachable.clear()
    }

    fun switchProfile(id: Long, canStop: Boolean) {
        DataStore.profileId = id
    }

    fun startService() = service.start()
    fun stopService() = service.stop()
    fun reloadService() = service.reload()

    /** Opens a TCP connection to the server; one that does not answer drops out of getAllMyProfiles. */
    fun tcpingg(name: String, host: String, port: Int) {
        try {
            Socket().use { it.connect(InetSocketAddress(host, port), 2000) }
            ProfileManager.unreachable.remove(name)
        } catch (e: IOException) {
            ProfileManager.unreachable.add(name)
            Log.d("Core", "$name: $e")
        }
    }
}
