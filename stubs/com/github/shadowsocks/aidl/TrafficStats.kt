// Stand-in for the shadowsocks core library: rates in bytes a second, totals in bytes.
package com.github.shadowsocks.aidl

data class TrafficStats(val txRate: Long = 0, val rxRate: Long = 0, val txTotal: Long = 0, val rxTotal: Long = 0)
