/*
 * Main screen of a VPN client built on the Shadowsocks service. It binds to the background service
 * through a ShadowsocksConnection, and the service callbacks and onCreate all go through
 * changeState, which redraws the connect image, status text and server rows and may show an
 * interstitial ad. Taps on the connect image, the server-change row and the country picker each
 * pick a profile from ProfileManager, then start, reload or toggle the service through Core. The
 * fields ulkesec and ulke decide whether that pick is any profile or one whose name starts with
 * the chosen country code. Alongside this the screen loads banner and interstitial ads, offers an
 * in-app review once a review flow is available, and pings every server shortly after launch.
 */
package com.privomex.vpn.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.os.StrictMode
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.preference.PreferenceDataStore
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import com.github.shadowsocks.utils.StartService
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.hbb20.CountryCodePicker
import com.privomex.vpn.app.widget.ListHolderListener
import com.privomex.vpn.app.widget.ServiceButton
import com.privomex.vpn.app.widget.StatsBar

/**
 * The activity is itself the connection callback, the data-store listener and the country-change
 * listener, which is why `this` is passed to connection.connect, registerChangeListener and
 * setOnCountryChangeListener.
 */
class MainActivity : AppCompatActivity(), ShadowsocksConnection.Callback, OnPreferenceDataStoreChangeListener, CountryCodePicker.OnCountryChangeListener {

    companion object {
        /**
         * Kept in the companion object, so one listener is shared by every instance; changeState
         * invokes it with the new state after all views have been updated.
         */
        private var stateListener: ((BaseService.State) -> Unit)? = null
    }
    private lateinit var waittext : TextView
    private lateinit var firebaseAnalytics : FirebaseAnalytics
    lateinit var mAdView: AdView
    private lateinit var fab: ServiceButton
    private lateinit var stats: StatsBar
    private lateinit var ccp: CountryCodePicker
    private lateinit var oyver: LinearLayout
    lateinit var snackbar: CoordinatorLayout
        private set
    private  var countryCode: String? = null
    /**
     * The prefix matched case-insensitively against profile names whenever ulkesec is 1; it is
     * reset to "US" when the picker is revealed and replaced by the picked country's code.
     */
    private  var ulke: String = "US"
    private lateinit var baglan_layout : LinearLayout
    private lateinit var change_server : LinearLayout
    private lateinit var baglan : ImageView
    private lateinit var select_server : TextView
    /**
     * 0 means any profile may be picked; 1 means only profiles whose names start with ulke. Both
     * the baglan_layout click and onCountrySelected set it to 1, and no code here sets it back to
     * 0.
     */
    private  var ulkesec : Int = 0
    private lateinit var now_connect_server : LinearLayout
    private lateinit var now_connect_server_text: TextView
    /**
     * Set to 1 on Connected and back to 0 on Stopped, so a Stopped state shows an interstitial
     * only if a Connected state came before it.
     */
    private  var baglimi = 0
    private  lateinit var update_ip_ui : TextView
    /**
     * Stops showInterstitial from starting a second load while one is still running; both load
     * callbacks clear it.
     */
    private var mAdIsLoading: Boolean = false
    /**
     * Assigned only when requestReviewFlow succeeds, and oyver is made visible only at that same
     * point.
     */
    private lateinit var reviewInfo: ReviewInfo
    /**
     * Null until a load succeeds. It is cleared again after the ad is dismissed or fails to show,
     * so each loaded ad is shown at most once.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Branches match the state by its toString name, one branch per named constant. Any other
     * state updates only fab, stats, the error snackbar and the stored state. These lookups are
     * the only places that assign now_connect_server, now_connect_server_text and update_ip_ui, so
     * those lateinit fields are usable only after the first changeState call.
     */
    private fun changeState(state: BaseService.State, msg: String?, animate: Boolean) {
        // fab is given both the new state and the previous one read from this.state, which is why
        // the field is overwritten only at the end of this method.
        fab.changeState(state, this.state, animate)
        stats.changeState(state)
        baglan = findViewById(R.id.img_connect)
        change_server = findViewById(R.id.change_server)
        now_connect_server_text = findViewById(R.id.now_connect_server_text)
        now_connect_server = findViewById(R.id.now_connect_server)
        update_ip_ui = findViewById(R.id.update_ip_ui)

        if(state.toString().equals("Idle")) {
            baglan.setImageResource(R.drawable.ic_off)
            update_ip_ui.setText(getString(R.string.update_ip))
            update_ip_ui.setTextColor(Color.parseColor("#ffffff"))
            change_server.visibility = View.GONE
            now_connect_server.visibility = View.GONE
        }
        if(state.toString().equals("Connecting")) {
            update_ip_ui.setText(getString(R.string.connecting))
            update_ip_ui.setTextColor(Color.parseColor("#ffffff"))
        }
        // Shows the active profile's name and logs an analytics event with its host. Sets baglimi
        // so a later Stopped shows an ad, and tries to show an interstitial now.
        if(state.toString().equals("Connected")) {

            var  profile = ProfileManager.getProfile(DataStore.profileId)
            if(profile != null) {
                now_connect_server_text.setText(profile.formattedName)
                // Hyphens are removed before logging, so a profile named "US-1" is logged as
                // "US1".
                val profileName = profile.formattedName.replace("-","")
                val params = bundleOf("v_server_ip" to profile.host,"v_profile_name" to profileName)
                firebaseAnalytics.logEvent("v_Connectedtwo",params)
            }
            now_connect_server.visibility = View.VISIBLE
            baglan.setImageResource(R.drawable.ic_on)
            update_ip_ui.setText(getString(R.string.connected))
            change_server.visibility = View.VISIBLE
            baglimi = 1
            showInterstitial()
            update_ip_ui.setTextColor(Color.parseColor("#01ff5a"))
        }
        if(state.toString().equals("Stopped")) {
            baglan.setImageResource(R.drawable.ic_off)
            change_server.visibility = View.GONE
            now_connect_server.visibility = View.GONE
            update_ip_ui.setText(getString(R.string.update_ip))
            if(baglimi==1){
                showInterstitial()
            }
            baglimi = 0
            update_ip_ui.setTextColor(Color.parseColor("#ffffff"))
        }


        // Only stateChanged passes a message through; every other caller passes null, so no error
        // snackbar appears for those.
        if (msg != null) snackbar(getString(R.string.vpn_error, msg)).show()
        this.state = state
        stateListener?.invoke(state)
    }
    /**
     * Starts as Idle and is written only by changeState.
     */
    var state = BaseService.State.Idle
        private set

    /**
     * Bound in onCreate, rebound on binder death and on a serviceMode change, and unbound in
     * onDestroy.
     */
    private val connection = ShadowsocksConnection(true)
    /**
     * The snackbar is anchored to fab so it appears above the button. The empty default text lets
     * callers such as the connect result set the text afterwards.
     */
    fun snackbar(text: CharSequence = "") = Snackbar.make(snackbar, text, Snackbar.LENGTH_LONG).apply {
        anchorView = fab
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) = changeState(state, msg, true)
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        // Only traffic reported for profile id 0 reaches the stats bar; updates for any other id
        // are ignored.
        if (profileId == 0L) this.stats.updateTraffic(stats.txRate, stats.rxRate, stats.txTotal, stats.rxTotal)
    }

    /**
     * When the service can be stopped this stops it; otherwise it launches the StartService
     * contract, whose result is handled by the connect callback.
     */
    private fun toggle() = if (state.canStop) Core.stopService() else connect.launch(null)
    override fun onServiceConnected(service: IShadowsocksService) {
        // The remote integer state is used as an index into State.values(), so it must match the
        // enum's ordinal order. A RemoteException renders Idle without animation and skips the
        // normal path.
        val state = try {
            BaseService.State.values()[service.state]
        } catch (_: RemoteException) {
            changeState(BaseService.State.Idle, null, false)
            return
        }
        changeState(state, null, false)
    }

    override fun onServiceDisconnected() = changeState(BaseService.State.Idle, null, false)
    /**
     * Rebinding with the same callback makes the service call onServiceConnected again, which
     * refreshes the screen with its current state.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_main)
        Firebase.messaging.setAutoInitEnabled(true)
        firebaseAnalytics = Firebase.analytics

        mAdView = findViewById(R.id.adView)
        // A banner loads at once, and an interstitial is preloaded so changeState can show one on
        // the first connect.
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        loadAd()

        // Starting review
        oyver = findViewById(R.id.oyver)
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        // On success the review info is stored and the review button appears; on failure an
        // analytics event is logged and the button stays as it was.
        request.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                // We got the ReviewInfo object
                reviewInfo = request.result
                oyver.visibility = View.VISIBLE
            } else {
                // There was some problem, continue regardless of the result.
                Core.analytics.logEvent("v_review_failed", Bundle())
            }
        }

        oyver.setOnClickListener {
            // Uses the reviewInfo stored by the earlier request; the completion listener logs the
            // same event whatever the outcome.
            val flow = manager.launchReviewFlow(this, reviewInfo)
            flow.addOnCompleteListener { _ ->
                // The flow has finished. The API does not indicate whether the user
                // reviewed or not, or even whether the review dialog was shown. Thus, no
                // matter the result, we continue our app flow.
                Core.analytics.logEvent("v_review_click_success", Bundle())
            }
        }

        snackbar = findViewById(R.id.snackbar)

        ViewCompat.setOnApplyWindowInsetsListener(snackbar, ListHolderListener)
        stats = findViewById(R.id.stats)
        // The connection test runs only while connected; taps in any other state do nothing.
        stats.setOnClickListener { if (state == BaseService.State.Connected) stats.testConnection() }
        ccp = findViewById(R.id.country_code_picker)
        ccp.setOnCountryChangeListener(this)
        // Must run after ccp is assigned, because it restricts the picker's country list.
        getAktifUlke()
        fab = findViewById(R.id.fab)
        fab.setOnClickListener { toggle() }
        // The bottom margin equals the navigation-bar inset plus the standard fab margin. For
        // example, a 48 px bar inset and a 24 px margin give 72 px.
        ViewCompat.setOnApplyWindowInsetsListener(fab) { view, insets ->
            view.layoutParams = (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                bottomMargin = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom +
                        resources.getDimensionPixelOffset(R.dimen.mtrl_bottomappbar_fab_bottom_margin)
            }
            insets
        }
        baglan_layout = findViewById(R.id.baglan_layout)
        // Reveals the country picker and switches to filtered picking with "US" as the default
        // prefix. The layout stops taking clicks so this runs only once.
        baglan_layout.setOnClickListener(){
            select_server = findViewById(R.id.select_server)
            ulke = "US"
            ulkesec = 1
            select_server.visibility = View.GONE
            baglan_layout.setClickable(false)
            ccp.visibility = View.VISIBLE
        }
        change_server = findViewById(R.id.change_server)
        change_server.setOnClickListener(){

            // Profiles are shuffled, so the server picked is random. With ulkesec 1, the first
            // shuffled profile whose name starts with ulke is used, and if none matches nothing
            // happens. With ulkesec 0, the first shuffled profile is used. A null list also does
            // nothing.
            val mNativeProfiles = ProfileManager.getAllMyProfiles()
            mNativeProfiles?.shuffled()?.forEach { p ->
                if(ulkesec==1){
                    if(p.formattedName.startsWith(ulke,true)) {
                        if (p.id != DataStore.profileId) Core.switchProfile(p.id, state.canStop)
                        Core.reloadService()
                        return@setOnClickListener
                    }
                } else {
                    if (p.id != DataStore.profileId) Core.switchProfile(p.id, state.canStop)
                    Core.switchProfile(p.id, state.canStop)
                    Core.reloadService()
                    return@setOnClickListener
                }
            }

        }
        baglan = findViewById(R.id.img_connect)
        // The image is tapped to connect or disconnect. Before starting, a random profile is
        // selected: any profile when ulkesec is 0, otherwise one matching ulke. When the service
        // can stop, no profile is picked and toggle() stops it.
        baglan.setOnClickListener(){
            Core.analytics.logEvent("v_ClickImgConnect", bundleOf())
            if (!state.canStop){
                if(ulkesec==0) {
                    ProfileManager.getAllMyProfiles()?.shuffled()?.firstOrNull()?.let { p ->
                        Core.switchProfile(p.id, state.canStop)
                    }
                } else {
                    // If no profile name starts with the code, the current profile stays selected and
                    // toggle() still starts it.
                    ProfileManager.getAllMyProfiles()?.shuffled()?.firstOrNull { p -> p.formattedName.startsWith(ulke,true) }?.let { p ->
                        if (p.id != DataStore.profileId) Core.switchProfile(p.id, state.canStop)
                    }
                }
            }
            toggle()
        }
        // Renders Idle before binding so the screen is consistent before the service reports its
        // real state. It needs fab, stats and baglan, which are all assigned above.
        changeState(BaseService.State.Idle, null, false)
        connection.connect(this, this)
        // Listens for serviceMode changes; the matching unregister is in onDestroy.
        DataStore.publicStore.registerChangeListener(this)
        waittext = findViewById(R.id.checkserver)
// Wait 1.5 seconds before checking the servers
        Handler(Looper.getMainLooper()).postDelayed({
            val isConnected = state == BaseService.State.Connected
            if (!isConnected) {
                // Ping every server while not connected
                var mProfiles = ProfileManager.getAllProfiles()
                mProfiles?.forEach {
                    pingServer(it.formattedName, it.host, it.remotePort)
                }

                // Wait another 3.5 seconds before hiding the "checkserver" TextView
                Handler(Looper.getMainLooper()).postDelayed({
                    // Hide the "checkserver" TextView
                    waittext.setText("OK")
                    waittext.setTextColor(Color.parseColor("#FFFFFF"))
                    waittext.visibility = View.GONE
                }, 3500)
            } else {
                waittext.visibility = View.GONE
            }
        }, 1500)
    }

    override fun onCountrySelected() {
        // Selecting a country switches to filtered picking using the country code. For example,
        // picking Germany gives ulke "DE", which matches profile names such as "de-2".
        countryCode = ccp.selectedCountryNameCode
        ulkesec = 1
        // The country code is stored as the match key, e.g. "DE", and is compared with the start
        // of profile names.
        ulke = countryCode.toString()

        // If the profile list is null the method returns before reloading or starting anything.
        var mNativeProfiles = ProfileManager.getAllMyProfiles() ?: return
        mNativeProfiles.shuffled().firstOrNull { p -> p.formattedName.startsWith(ulke,true) }?.let { p ->
            if (p.id != DataStore.profileId) Core.switchProfile(p.id, state.canStop)
        }
        // A running service is reloaded onto the new profile; otherwise toggle() starts it. If no
        // profile matched, the current profile is reloaded or started.
        if(state.canStop){
            Core.reloadService()
        } else {
            toggle()
        }
    }

    /**
     * Only the serviceMode key is handled, by rebinding the connection; other keys are ignored.
     */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> {
                connection.disconnect(this)
                connection.connect(this, this)
            }
        }
    }


    override fun onPause() {
        super.onPause()
        mAdView.pause()
    }

    override fun onResume() {
        super.onResume()
        mAdView.resume()
    }

    override fun onStart() {
        super.onStart()
        // Set to 500 while the activity is started and to 0 in onStop, so the bandwidth setting
        // follows visibility.
        connection.bandwidthTimeout = 500
    }

    override fun onStop() {
        connection.bandwidthTimeout = 0
        super.onStop()
    }

    /**
     * Undoes the registrations made in onCreate: the data-store listener, the service binding and
     * the banner ad.
     */
    override fun onDestroy() {
        super.onDestroy()
        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        mAdView.destroy()
    }

    /**
     * Reads the "country" string from preferences named after the package and passes it unchanged
     * to the picker as its master country list. A missing key passes the empty default.
     */
    fun getAktifUlke() {
        val prefs: SharedPreferences = getSharedPreferences(applicationContext.packageName, Context.MODE_PRIVATE)
        val asil = prefs.getString("country", "")
        ccp.setCustomMasterCountries(asil)
    }

    /**
     * Built lazily on first use, with separate toolbar colours for the light and dark schemes; the
     * system setting chooses which applies.
     */
    private val customTabsIntent by lazy {
        CustomTabsIntent.Builder().run {
            setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
            setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, CustomTabColorSchemeParams.Builder().run {
                setToolbarColor(ContextCompat.getColor(this@MainActivity, R.color.light_color_primary))
                build()
            })
            setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, CustomTabColorSchemeParams.Builder().run {
                setToolbarColor(ContextCompat.getColor(this@MainActivity, R.color.dark_color_primary))
                build()
            })
            build()
        }
    }
    /**
     * Registered as a property initializer so registration happens before the activity starts. A
     * true result shows the permission-denied snackbar.
     */
    private val connect = registerForActivityResult(StartService()) {
        if (it) snackbar().setText(R.string.vpn_permission_denied).show()
    }

    /**
     * Loads one interstitial using the unit id from resources. The callbacks store the ad or clear
     * it, and both clear mAdIsLoading.
     */
    fun loadAd() {
        mAdIsLoading = true
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,getString(R.string.admob_interstitial),adRequest,object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Handle the error.
                    mAdIsLoading = false
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                    mAdIsLoading = false
                }
            })
    }
    /**
     * A ready ad gets its callback attached before show(). Dismissal clears it and preloads the
     * next one. A failed show only clears it, so the next call starts a new load.
     */
    private fun showInterstitial() {
        // Show the ad if it's ready. Otherwise load one unless a load is already running.
        if (mInterstitialAd != null) {
            mInterstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    mInterstitialAd = null
                    loadAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when fullscreen content failed to show.
                    mInterstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                }
            })
            mInterstitialAd?.show(this)
        } else {
            if(mAdIsLoading == false) {
                loadAd()
            }
        }
    }

    /**
     * Each ping runs on its own new thread so Core.tcpingg does not block the main thread;
     * onCreate starts one such thread per profile.
     */
    fun pingServer(name: String, host: String, port: Int) {
        val thread = Thread {
            Core.tcpingg(name, host, port)
        }
        thread.start()
    }
}
