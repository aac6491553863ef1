// Stand-in for Google Mobile Ads: the errors that its callbacks report.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String) {
    /**
     * The SDK's prints a JSON form instead.
     */
    override fun toString() = "$code: $message"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)
