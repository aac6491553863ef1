/*
 * Starts the app by initializing ads and messaging, then fetching a JVP-separated payload of
 * version, country text and server text. The payload comes from a POST to the request URL. If the
 * response contains the package name, resumeActivity stores it. On any failure, localUrl reads the
 * same format from the bundled raw list instead, but only on first launch. Both paths hand the
 * server text to aesData and save the country text in preferences. After that, either a blocking
 * update dialog is shown or an interstitial is loaded. The start button shows the ad if one is
 * loaded, otherwise it opens MainActivity directly.
 */
package com.privomex.vpn.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.shadowsocks.database.ProfileManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import encrypt.aesData
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class SplashActivity : AppCompatActivity() {
    /**
     * Filled from parts[3] of the payload, and ulkeler from parts[2].
     */
    var sunucular: String? = null
    var ulkeler: String? = null
    var latestAppVersion = 0
    private lateinit var button: Button
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * 0 before any load attempt finishes, 1 after an ad loaded, 2 after loading failed.
     */
    private var ads = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MobileAds.initialize(this) {}
        Firebase.messaging.isAutoInitEnabled = true

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_splash)

        // Volley delivers the reply later on the main thread, so button is already assigned by the
        // time resumeActivity or loadAd touch it.
        this@SplashActivity.checkVPN(getString(R.string.requestUrl))

        button = findViewById(R.id.buttonstart)
        button.setOnClickListener {
            showInterstitial()
        }
    }

    /**
     * Fallback used when the network payload is missing or bad. The j_First flag gates it: only
     * while the flag is 0 is the raw list read and parsed; later launches skip straight to loadAd.
     */
    fun localUrl() {
        val mPreferences = getSharedPreferences(applicationContext.packageName, 0)
        val j_First = mPreferences.getInt("j_First", 0)
        if (j_First == 0) {
            val mEditor = mPreferences.edit()

            mEditor.putInt("j_First", 1)
            mEditor.apply()
            val builder = StringBuilder()
            val `in` = resources.openRawResource(R.raw.list)
            val reader = BufferedReader(InputStreamReader(`in`))
            var line: String? = ""
            try {
                // Lines are re-joined with a newline after each one, so the last part ends in a
                // newline; trim removes it.
                while (reader.readLine().also { line = it } != null) {
                    builder.append(line)
                    builder.append("\n")
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            `in`.close()
            val data = builder.toString()
            val parts =
                data.split("JVP").toTypedArray()
            // parts[0] is whatever precedes the first marker and is ignored. Example: text
            // xJVP5JVPAJVPB gives version 5, country text A and server text B. Fewer than three
            // markers throws here.
            latestAppVersion = parts[1].toInt()
            ulkeler = parts[2].trim()
            sunucular = parts[3].trim()
            aesData(sunucular!!)
            mEditor.putString("country", ulkeler)
            mEditor.apply()
        }
        loadAd()
    }

    /**
     * A response counts as valid only if it contains the package name. It is split the same way as
     * the raw list. Any exception from indexing or toInt falls back to localUrl, as does a network
     * error.
     */
    fun checkVPN(url: String) {
        val queue = Volley.newRequestQueue(this@SplashActivity)
        val stringRequest: StringRequest = object : StringRequest(
            Request.Method.POST,
            url,
            Response.Listener { response ->
                try {
                    if (response.contains(packageName)) {
                        val parts =
                            response.split("JVP").toTypedArray()
                        latestAppVersion = parts[1].toInt()
                        ulkeler = parts[2].trim()
                        sunucular = parts[3].trim()
                        resumeActivity()
                    } else {
                        localUrl()
                    }
                } catch (e: Exception) {
                    localUrl()
                }
            },
            Response.ErrorListener {
                localUrl()
            }) {
            // The POST body has one field, keyed by the app_name string, carrying the package
            // name.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params[getString(R.string.app_name)] = packageName
                return params
            }
        }
        queue.add(stringRequest)
    }

    /**
     * Writes j_First as 1 so that a later launch falling back to localUrl skips the raw list.
     * ProfileManager.clear() runs before aesData receives the new server text.
     */
    fun resumeActivity() {
        val mPreferences = getSharedPreferences(
            applicationContext.packageName, 0
        )
        val mEditor = mPreferences.edit()
        mEditor.putString("country", ulkeler)
        mEditor.putInt("j_First", 1)
        mEditor.apply()
        ProfileManager.clear()
        aesData(sunucular!!)
        // Above 23 the start button is hidden and a non-cancelable dialog is shown, so the user
        // cannot continue and no ad is loaded. For example, a payload version of 24 blocks, while
        // 23 goes on to loadAd.
        if (latestAppVersion > 23) {
            button.visibility = View.INVISIBLE
            try {
                val builder = AlertDialog.Builder(this@SplashActivity)
                    .setTitle("New version available")
                    .setMessage("A new version of the application is available please click below to update the latest version.")
                    .setCancelable(false)
                    .setPositiveButton("Update Now!") { dialogInterface, i ->
                        val pkgAppsMarket = packageName
                        // The market URI opens the store app; if no activity handles it, the web
                        // store URL is opened instead.
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                        "market://details?id=$pkgAppsMarket"
                                    )
                                )
                            )
                        } catch (anfe: ActivityNotFoundException) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW, Uri.parse(
                                        "https://play.google.com/store/apps/details?id="
                                                + pkgAppsMarket
                                    )
                                )
                            )
                        }
                    }
                val alertDialog = builder.create()
                alertDialog.show()
            } catch (e: Exception) {
            }
        } else {
            loadAd()
        }
    }

    /**
     * Both callbacks set the same button text, so the label changes once loading settles whether
     * or not an ad is available. mInterstitialAd stays null on failure.
     */
    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, getString(R.string.admob_interstitial), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd

                button.text = getString(R.string.turbovpn_splash_text)
                ads = 1
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                mInterstitialAd = null
                button.text = getString(R.string.turbovpn_splash_text)
                ads = 2
            }
        })
    }

    private fun showInterstitial() {
        // Show the ad if it's ready, otherwise go straight to the main screen.
        if (mInterstitialAd != null) {
            // Dismissal and show failure both open MainActivity and finish the splash, so the user
            // reaches the main screen either way. Clearing mInterstitialAd stops a shown ad from
            // being shown again.
            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {

                override fun onAdDismissedFullScreenContent() {
                    val intent = Intent(baseContext, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                    mInterstitialAd = null
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    val intent = Intent(baseContext, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                    mInterstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                }
            }
            mInterstitialAd?.show(this)
        } else {
            // Tapping before loadAd completes also lands here, skipping the ad.
            startActivity(Intent(baseContext, MainActivity::class.java))
            finish()
        }
    }
}
