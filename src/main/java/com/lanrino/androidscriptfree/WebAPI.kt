/*
 * Bridges the web view's JavaScript to the hosting activity: each @JavascriptInterface method can
 * be called from the page and either answers directly (distance, intent data, package version,
 * stored strings, 24-hour setting) or hands the request to the activity, its clm object or a
 * SpeedAlarmPlayer. The web view calls these methods on a background thread, so calls that touch
 * the activity's window, dialogs or location work are posted with runOnUiThread. Strings the page
 * wants to keep go into one private SharedPreferences file opened at construction and shared by
 * saveText, loadText and deleteText.
 */
package com.lanrino.androidscriptfree

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.webkit.JavascriptInterface
import android.widget.Toast

/**
 * Functions exposed to the JavaScript of the web view.
 */
class WebAPI(c: AndroidScriptFree) {//constructor
    val l: LogUtil
    val context: AndroidScriptFree
    val alarms: SpeedAlarmPlayer
    ////////////////////////////////////////////////////////////////////////////////////saving strings
    val appSettings: SharedPreferences

    init{//'constructor'
        // context is assigned first because the logger, the player and the preferences below are
        // all built from it.
        context = c
        l = LogUtil(context,"MyWeb",false)
        alarms = SpeedAlarmPlayer(c)
        // The file name is fixed; renaming it would leave strings saved earlier by saveText out of
        // reach of loadText.
        appSettings = c.applicationContext.getSharedPreferences("kwd Tacho.html", Context.MODE_PRIVATE) //file for string exchange with js
    }

    //compute distance between two points using android API
    @JavascriptInterface
    fun getDistanceBetween(startLat: Float,startLon: Float,endLat: Float,endLon: Float): Float{
        // distanceBetween writes the distance in meters into index 0 and, for arrays this long,
        // bearings into 1 and 2; only index 0 is returned.
        val result = FloatArray(3)
        // The coordinates arrive as Float, so they carry about seven significant digits before
        // being widened to Double.
        android.location.Location.distanceBetween(startLat.toDouble(),startLon.toDouble(),endLat.toDouble(),endLon.toDouble(), result)
        return result[0]
    }

    ////////////////////////////////////////////////////// C O M M A N D S
    @JavascriptInterface fun Exit() { //quit app
        // finish is posted to the UI thread because this method runs on the web view's bridge
        // thread.
        context.runOnUiThread {
            context.finish()
        }
    }
    @JavascriptInterface fun getIntentData(namedExtra: String?): String{
        // The named extra is tried first; the scan below runs only when it is absent.
        var result: String? = context.intent.getStringExtra("kwdtachodata")
        l.d("string namedExtra never usded: $namedExtra")

        //search thru all extras for the string
        if(result == null) {
            val b: Bundle? = context.intent.extras
            if (b != null) {
                // Every non-null extra is turned into a string and overwrites result, so without a
                // match result holds the last non-null value in the bundle's key order.
                for (key in b.keySet()) {
                    if (b.get(key) != null) {
                        val value = if (b.get(key) != null) b.get(key) else "NULL"
                        l.d("intent string extra: $key : $value")
                        result = "" + b[key]
                        //stop at the string holding a json array of items
                        if (result.contains("""[{"id":""")) break
                    }
                }
            }
        }

        l.d("intent string getIntentData:$result")



        // With no matching extra the page receives an empty string rather than null.
        if(result == null) result = ""

        return result
    }
    @JavascriptInterface fun isAppInstalled(packageName: String?): String{//called by web (string)
        //check is app (package) installed
        var versionName = ""
        try {
            // An unknown package throws NameNotFoundException, which leaves versionName empty, so
            // the page reads "" as not installed.
            val pInfo = context.packageManager.getPackageInfo(packageName!!, PackageManager.GET_ACTIVITIES) //vs 0?
            versionName += pInfo.versionName
            l.d("found app version:$versionName")
        } catch (e: PackageManager.NameNotFoundException) {
            l.d(e.toString())
        }
        return versionName
    }
    @JavascriptInterface fun loadText(key:String?):String{
        // The placeholder survives only when getString throws ClassCastException, i.e. the key
        // holds a non-string value; a missing key yields "".
        var str = "[key found but no string]"
        try{str=appSettings.getString(key, "").toString()}catch(e:ClassCastException){}
        return str
    }
    @JavascriptInterface fun mockInstallApp(packageName: String?) {
        if (packageName != null) {
            l.d("tried to mock: ${packageName}")
        }
    }
    @JavascriptInterface fun openUrl(uri: String?):Boolean{
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // Returning false when no activity can handle the URL lets the page react instead of the
        // call failing.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
            return true
        }
        return false
    }
    @JavascriptInterface fun saveText(key:String?, value:String?) {
        val editor = appSettings.edit()
        editor.putString(key, value)
        // apply writes to disk in the background, but the new value is visible to loadText at
        // once.
        editor.apply()
    }
    @JavascriptInterface fun deleteText(key:String?) {
        // Checking first avoids opening and applying an editor when the key was never saved.
        if (appSettings.contains(key)) {
            val editor = appSettings.edit()
            editor.remove(key)
            editor.apply()
        }//else nothing saved yet = already deleted = nothing to do
    }
    @JavascriptInterface fun sendExplicitIntent(packageName: String?, className: String, action: String?, category: String, uri: String, name: String?, stringExtra: String?) {
        //almost a click-a-like mechanism :) not utilizing the whole intent concept!
        val myintent = Intent() //The Intent class is basically a passive data structure
        myintent.action = action
        myintent.putExtra(name, stringExtra)
        // The MIME type and the launcher category are always set; the caller controls the target
        // class, action, one optional extra category and one string extra.
        myintent.type = "message/rfc822"
        myintent.setClassName(packageName!!, className)
        myintent.setPackage(packageName)
        myintent.addCategory(Intent.CATEGORY_LAUNCHER)
        // An empty category string means no extra category is added.
        if (category != "") myintent.addCategory(category)
        l.d("starting Intent for $className")
        l.d("unused uri:$uri")

        //target activity may not exist
        try {
            context.startActivity(myintent)
        } catch (ex: ActivityNotFoundException) {
            // A missing target activity is only logged, so the page gets no sign the launch
            // failed.
            l.d(ex.message!!)
        }
    }
    @JavascriptInterface fun shareText(text: String?, title: String?) {//openShareActivity
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.type = "text/plain"
        // The chooser makes the user pick a target app each time, titled with the given title.
        context.startActivity(Intent.createChooser(intent, title))
    }
    @JavascriptInterface fun showToast(msg:String?){
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
    @JavascriptInterface fun startLocator(){
        l.d("this CRASHES when used like before, because permission check is done in main activity")
        // Permission checking is left to the activity; this only starts clm on the UI thread.
        context.runOnUiThread{ context.clm!!.start() }
    }
    @JavascriptInterface fun stopLocator() {
        context.runOnUiThread{ context.clm!!.stop() }
    }
    @JavascriptInterface fun fullScreen(switchon: Boolean) {
        context.runOnUiThread {
            if (switchon) {
                context.setFullScreen(true)
            }
            else {
                context.setFullScreen(false)
            }
        }//runOnUiThread
    }

    @JavascriptInterface fun lockOrientation(doLock: Boolean, lastOrientation:Int){
        context.runOnUiThread {
            context.setOrientationLock(doLock, lastOrientation)
        }
    }
    @JavascriptInterface fun setNotificationText(ticker: String, title: String, body: String){
        context.runOnUiThread {
            context.setNotificationTexts(ticker, title, body)
        }
    }
    @JavascriptInterface fun playSound(id: String?){
        if (id != null) {
            l.d("play sound")
            // A null id is only logged; any other id is passed to the player unchanged.
            alarms.startSound(id)
        }else{
            l.d("play sound id NULL")
        }
    }
    @JavascriptInterface fun stopSound(){
        l.d("stop sound")
        alarms.stopSound()
    }

    @JavascriptInterface fun requestRestoreString(defaultName:String){
        l.d("passed defaultName not used!: $defaultName")
        // Only the activity is asked; the restored string is handed back later by the activity,
        // not by this return.
        context.runOnUiThread {context.requestLoadStringBackup()}
    }
    @JavascriptInterface fun exportStringToFile(defaultName: String, str: String) {
        // The default name and the string are passed to the activity, which handles saving the
        // backup on the UI thread.
        context.runOnUiThread { context.saveStringBackup(defaultName, str) }
    }
    @JavascriptInterface fun requestLocation(){
        context.runOnUiThread {
            context.clm!!.sendCurrentLocation()
        }
    }
    @JavascriptInterface fun requestLocationAddress(){
        context.runOnUiThread {
            context.clm!!.requestLocationAddress()
        }
    }
    @JavascriptInterface fun playClickSound(){
        context.runOnUiThread {
            context.clickSound()
        }
    }
    @JavascriptInterface fun is24HourFormat() : Boolean {
        // The system setting is read on every call, so a change in settings shows on the next
        // call.
        return DateFormat.is24HourFormat(context)
    }
    @JavascriptInterface fun showLicensesActivity(title: String){
        context.runOnUiThread {
            context.startLicensesDialog(title)
        }//end runOnUiThread
    }
    @JavascriptInterface fun startActivityRecognition(){
        //disabled, function kept for compat (called from js)
        l.d("myacti requested DISABLED, function kept for compat")
    }
    @JavascriptInterface fun stopActivityRecognition(){
        //like start activi
        l.d("myacti stop DISABLED. function kept for compat")
    }
    @JavascriptInterface fun setAdmobAdsVisibility(onoff:Boolean){
        // Like the other calls that change views, the visibility change is posted to the UI
        // thread.
        context.runOnUiThread { context.setAdmobAdVisibility(onoff) }
    }
    @JavascriptInterface fun appInitReady(){
        // The page calls this to tell the activity that its own setup has finished.
        context.runOnUiThread { context.webInitReady() }
    }
    @JavascriptInterface fun checkLocationPermission(){
        context.runOnUiThread { context.requestLocationPermissionCheck() }
    }
    @JavascriptInterface fun requestLocationPermission(){
        context.runOnUiThread { context.requestLocationPermission() }
    }
    @JavascriptInterface fun initializeAdMob(type:String){
        context.runOnUiThread { context.initAdView(type) }
    }
}
