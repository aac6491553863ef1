package com.privomex.vpn.app.widget

import android.app.Activity
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Pads its view by the system bars, so that its content stays clear of them.
 */
object ListHolderListener : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Replaces any padding from the layout with the bar sizes.
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        // Returned unconsumed, so views below still get the insets.
        return insets
    }

    /**
     * Pads the activity's content view.
     */
    fun setup(activity: Activity) = ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(android.R.id.content), this)
}
