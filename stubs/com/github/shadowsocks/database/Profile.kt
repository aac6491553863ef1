// Stand-in for the shadowsocks core library: a server profile, stored as JSON by ProfileManager.
package com.github.shadowsocks.database

import org.json.JSONObject

class Profile(
    var id: Long = 0,
    var name: String? = "",
    var host: String = "",
    var remotePort: Int = 8388,
    var password: String = "",
    var method: String = "aes-256-gcm",
) {
    /**
     * Unlike the library, an IPv6 host gets no brackets here.
     */
    val formattedName get() = if (name.isNullOrEmpty()) "$host:$remotePort" else name!!

    fun toJson() = JSONObject().put("id", id).put("name", name).put("host", host).put("remotePort", remotePort)
        .put("password", password).put("method", method).toString()

    companion object {
        fun fromJson(json: String) = JSONObject(json).run {
            Profile(getLong("id"), optString("name"), getString("host"), getInt("remotePort"), getString("password"), getString("method"))
        }
    }
}
