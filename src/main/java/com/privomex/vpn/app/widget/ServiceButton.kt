package com.privomex.vpn.app.widget

import android.content.Context
import android.util.AttributeSet
import com.github.shadowsocks.bg.BaseService
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.privomex.vpn.app.R

class ServiceButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FloatingActionButton(context, attrs) {
    init {
        // Starts idle, so the off icon and the connect text show before any state arrives.
        changeState(BaseService.State.Idle, BaseService.State.Idle, false)
    }

    /**
     * A service that can stop shows the "on" icon and says stop; any other state says connect.
     */
    fun changeState(state: BaseService.State, previousState: BaseService.State, animate: Boolean) {
        setImageResource(if (state.canStop) R.drawable.ic_on else R.drawable.ic_off)
        contentDescription = context.getString(if (state.canStop) R.string.stop else R.string.connect)
    }
}
