// Stand-in for the shadowsocks core library: no argument, or no result.
package com.github.shadowsocks.plugin

/**
 * Not Parcelable here, unlike the library's Empty.
 */
class Empty
