/*
 * Runs a single-screen activity that loads a bundled HTML page into a WebView and exposes a WebAPI
 * object to that page's JavaScript under the name in JS_INTERFACE. For the page, it handles
 * location permissions, full screen, orientation lock, a foreground notification, document-picker
 * backups and an optional banner ad. Results go back to the page through callOnEventJS, which
 * calls a named page function only if the page defines it. onCreate must build the layout, the
 * WebAPI and the location manager before the page loads, and onResume forwards to the page only
 * after webInitReady has been called. Backup export keeps the text in mBackupString between the
 * picker request and its result.
 */
package com.lanrino.androidscriptfree

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.SoundEffectConstants
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.LinearLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import org.json.JSONObject

/**
 * Hosts the page in a WebView and hands its script the WebAPI.
 */
class AndroidScriptFree : Activity() {
    /**
     * Created in onCreate just before the page loads and null until then, which is why onDestroy
     * and onActivityResult reach it through safe calls.
     */
    var clm: CombinedLocationManager? = null
    private lateinit var mLayout: LinearLayout
    private lateinit var mWebView: WebView
    private lateinit var mWebApi: WebAPI
    /**
     * Stays null while ads are off or before initAdView has run; setAdmobAdVisibility then does
     * nothing.
     */
    private var mAdView: AdView? = null
    private var mWebInitReady = false // true: the page said its script is ready
    private var mBackupString = "" // written to the file that the create-document dialog picks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // NotificationService posts to this channel, which Android 8 and later require.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        mLayout = LinearLayout(this)
        mLayout.orientation = LinearLayout.VERTICAL
        mWebView = WebView(this)
        mWebView.settings.javaScriptEnabled = true
        mWebApi = WebAPI(this)
        // Registered before loadUrl so that the page's script can already reach the WebAPI under
        // JS_INTERFACE when it first runs.
        mWebView.addJavascriptInterface(mWebApi, JS_INTERFACE)
        // A height of 0 with weight 1 lets the WebView take all the height left over after any
        // banner that initAdView later appends below it.
        mLayout.addView(mWebView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(mLayout)
        // The page calls startLocator as soon as it loads.
        clm = CombinedLocationManager(this)
        mWebView.loadUrl("file:///android_asset/index.html")
    }

    override fun onResume() {
        super.onResume()
        // lets the page start the locator again after a permission or settings dialog
        if (mWebInitReady) callOnEventJS(WebApiConstants.FUNCTION_RESUME, "")
    }

    override fun onDestroy() {
        clm?.stop()
        // Stops the notification service that setNotificationTexts started, so its foreground
        // notification does not outlive the activity.
        stopService(Intent(this, NotificationService::class.java))
        mWebApi.alarms.release()
        super.onDestroy()
    }

    fun runJS(script: String) {
        mWebView.evaluateJavascript(script, null)
    }

    fun callOnEventJS(function: String, param: String) {
        // JSONObject.quote turns param into a quoted, escaped JavaScript string literal. For
        // example, callOnEventJS("OnResume", "") runs if (typeof OnResume !== 'undefined')
        // OnResume(""). The typeof guard skips the call when the page has not defined the
        // function.
        runJS("if (typeof $function !== 'undefined') $function(${JSONObject.quote(param)})")
    }

    fun webInitReady() {
        mWebInitReady = true
    }

    ////////////////////////////////////////////////////////////////////////////////////location permission
    fun checkLocationPermission(): Boolean {
        // Either one of the two permissions counts as granted, so coarse location alone is enough
        // and no request follows.
        return LOCATION_PERMISSIONS.any { ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    fun requestLocationPermissionCheck() {
        if (!checkLocationPermission()) requestLocationPermission()
    }

    fun requestLocationPermission() {
        ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, Constants.REQUEST_PERMISSIONS_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a positive result acts here. A cancelled file dialog writes nothing and sends
        // nothing to the page.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // LocationClient cleared its flags before it showed the settings dialog.
                Constants.REQUEST_CHECK_SETTINGS -> clm?.start()
                // Writes the text stored by saveStringBackup into the document the user just
                // created, encoded as UTF-8 bytes.
                Constants.REQUEST_CREATE_FILE ->
                    contentResolver.openOutputStream(data!!.data!!)!!.use { it.write(mBackupString.toByteArray()) }
                // Reads the whole chosen file as one text and hands it to the page's restore
                // function in a single call.
                Constants.REQUEST_OPEN_FILE -> callOnEventJS(
                    WebApiConstants.FUNCTION_RESTORE,
                    contentResolver.openInputStream(data!!.data!!)!!.bufferedReader().use { it.readText() }
                )
            }
        } else if (requestCode == Constants.REQUEST_CHECK_SETTINGS) {
            // Any non-OK result of the settings dialog, including a cancel, tells the page that
            // settings were denied, and the locator is not restarted.
            callOnEventJS(WebApiConstants.FUNCTION_GOOGLE_API, WebApiConstants.PARAM_GPS_DENIED)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////screen, sound, notification
    fun setFullScreen(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun setOrientationLock(doLock: Boolean, lastOrientation: Int) {
        // lastOrientation is applied exactly as given, so it must be an ActivityInfo
        // screen-orientation value; unlocking hands orientation back to the system.
        requestedOrientation = if (doLock) lastOrientation else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun setNotificationTexts(ticker: String, title: String, body: String) {
        val intent = Intent(this, NotificationService::class.java)
        intent.putExtra("nTicker", ticker)
        intent.putExtra("nTitle", title)
        intent.putExtra("nText", body)
        // Every call sends fresh texts in the extras nTicker, nTitle and nText to the service,
        // which posts a foreground notification on the channel that onCreate created.
        ContextCompat.startForegroundService(this, intent)
    }

    fun clickSound() {
        mWebView.playSoundEffect(SoundEffectConstants.CLICK)
    }

    ////////////////////////////////////////////////////////////////////////////////////backup
    fun saveStringBackup(defaultName: String, str: String) {
        // Kept until the create-document result arrives in onActivityResult; a second call before
        // then replaces it.
        mBackupString = str
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TITLE, defaultName)
        startActivityForResult(intent, Constants.REQUEST_CREATE_FILE)
    }

    fun requestLoadStringBackup() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "text/plain"
        startActivityForResult(intent, Constants.REQUEST_OPEN_FILE)
    }

    fun startLicensesDialog(title: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(R.string.licenses)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    ////////////////////////////////////////////////////////////////////////////////////ads
    fun initAdView(type: String) {
        // With ads off, no AdView is made, so mAdView stays null and the WebView remains the
        // layout's only child.
        if (type == Constants.ADMOB_OFF) return
        MobileAds.initialize(this)
        val adView = AdView(this)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = getString(R.string.banner_ad_unit_id)
        // Appended after the WebView, so the banner becomes the layout's second child and sits
        // below the page.
        mLayout.addView(adView)
        val request = AdRequest.Builder()
        if (type == Constants.ADMOB_NPA) {
            // non-personalised ads
            val extras = Bundle()
            extras.putString("npa", "1")
            request.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        adView.loadAd(request.build())
        mAdView = adView
    }

    fun setAdmobAdVisibility(onoff: Boolean) {
        // GONE rather than INVISIBLE gives the banner's height back to the weighted WebView.
        mAdView?.visibility = if (onoff) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * The page's script finds the WebAPI under this name, and Host looks up the interface by
         * the same name.
         */
        const val JS_INTERFACE = "Android"
        private val LOCATION_PERMISSIONS =
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
