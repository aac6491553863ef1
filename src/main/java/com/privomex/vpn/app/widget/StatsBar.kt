/*
 * Keeps a status part and a traffic part and redraws the text from both whenever either changes,
 * so a state change does not wipe the traffic or the reverse. testConnection replaces only the
 * status, from a background thread whose result is posted back to the view.
 */
package com.privomex.vpn.app.widget

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.preference.DataStore
import com.privomex.vpn.app.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * The bar at the bottom of the main screen: the connection's status on its first line, traffic on
 * its second.
 */
class StatsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    private var status = ""
    private var traffic = ""

    private fun show() {
        // Until the first traffic update the bar shows the status alone, with no empty second
        // line.
        text = if (traffic.isEmpty()) status else "$status\n$traffic"
    }

    fun changeState(state: BaseService.State) {
        // Only Connected gets the tap hint; every other state reads as not connected.
        status = context.getString(if (state == BaseService.State.Connected) R.string.connected_tap else R.string.not_connected)
        show()
    }

    fun updateTraffic(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        // Each count is formatted as a byte size, in the order tx rate, rx rate, tx total, rx
        // total, to fill the four arguments of R.string.traffic.
        traffic = context.getString(R.string.traffic, *longArrayOf(txRate, rxRate, txTotal, rxTotal)
            .map { Formatter.formatFileSize(context, it) }.toTypedArray())
        show()
    }

    /** Requests DataStore.connectionTestURL off the main thread and shows how long it took, or the error. */
    fun testConnection() {
        Thread {
            val start = System.nanoTime()
            val result = try {
                val connection = URL(DataStore.connectionTestURL).openConnection() as HttpURLConnection
                // Only the connect step is bounded to 10 s; the read after it keeps the default
                // timeout.
                connection.connectTimeout = 10000
                try {
                    // Reading responseCode sends the request; any status counts as success, since
                    // only an exception leads to the error text.
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
                // Elapsed nanoseconds divided by 1,000,000 give whole milliseconds, e.g.
                // 25,400,000 ns shows as 25.
                context.getString(R.string.connection_test_ok, (System.nanoTime() - start) / 1000000)
            } catch (e: Exception) {
                // An exception without a message falls back to its class name, such as
                // SocketTimeoutException.
                context.getString(R.string.connection_test_error, e.message ?: e.javaClass.simpleName)
            }
            // post moves the update onto the view's UI thread, which the background thread must
            // not touch.
            post {
                status = result
                show()
            }
        }.start()
    }
}
