// Stand-in for Google Mobile Ads (a service of its maker's that no registry here serves).
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /**
     * Calls back at once; the SDK calls back later.
     */
    fun initialize(context: Context, listener: () -> Unit) = listener()
}
