// Stand-in for Firebase Analytics: an event and its parameters go to the log.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name " + params?.keySet()?.sorted()?.joinToString { "$it=${params.get(it)}" })
    }
}
