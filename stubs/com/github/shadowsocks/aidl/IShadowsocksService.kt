// Stand-in for the shadowsocks core library: the service as its clients see it.
package com.github.shadowsocks.aidl

interface IShadowsocksService {
    /** An ordinal of BaseService.State. */
    val state: Int
}
