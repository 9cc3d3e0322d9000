/*
 * Listens to the device's satellite provider through the platform LocationManager and passes every
 * fix to CombinedLocationManager.setLocation tagged INTERNAL_GPS_PROVIDER. startLocationUpdates
 * picks the first provider whose name contains "gps", or else "gnss", and registers the single
 * listener object; stopLocationUpdates removes it. Provider on/off changes and all log lines are
 * also forwarded to the web page through callOnEventJS.
 */
package com.lanrino.androidscriptfree

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import androidx.core.app.ActivityCompat

class GpsLocation(
    private val mActivity: AndroidScriptFree,
    private val mCombinedLocationManager: CombinedLocationManager
) {
    private val l = LogUtil(mActivity, "myGPS", false)
    var mManager: LocationManager? = null
    /**
     * Guards startLocationUpdates against registering twice; set only once updates are requested
     * and cleared by stopLocationUpdates.
     */
    var mRunning = false
    /**
     * Kept as one instance so removeUpdates unregisters exactly the listener passed to
     * requestLocationUpdates.
     */
    private val mLocationListener = object : LocationListener {
        override fun onLocationChanged(loc: Location?) {
            mCombinedLocationManager.setLocation(
                loc,
                Constants.INTERNAL_GPS_PROVIDER
            )//  Just update location when new captured
        }

        override fun onProviderDisabled(provider: String?) {
            log("listener: provider DISabled: " + provider)
            mActivity.callOnEventJS(
                WebApiConstants.FUNCTION_INTERNAL_GPS,
                WebApiConstants.PARAM_GPS_OFF
            )
        }

        override fun onProviderEnabled(provider: String?) {
            log("listener: provider ENabled: " + provider)
            mActivity.callOnEventJS(
                WebApiConstants.FUNCTION_INTERNAL_GPS,
                WebApiConstants.PARAM_GPS_ON
            )
        }

        // Status changes are only logged, which also sends them to the page.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            log("listener status string: " + provider)
            log("listener status code: " + status)
            log("listener status bundle: " + extras)
        }

    }


    init {
        // The cast is nullable, so a missing service leaves mManager null and both start and stop
        // return early.
        mManager = mActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (mManager == null) {
            log("problem: no LocationManager although expected to be *always* there")
        }
    }

    /**
     * Every message goes to LogUtil and to the page as a FUNCTION_LOG_MESSAGE event.
     */
    private fun logBuf(msg: String) {
        l.d(msg)
        // send every message to application
        mActivity.callOnEventJS(WebApiConstants.FUNCTION_LOG_MESSAGE, msg)
    }

    private fun log(msg: String) {
        logBuf(msg)
    }


    fun startLocationUpdates() {
        val manager = mManager

        if (manager == null || mRunning)
            return

        val allProviders = manager.getAllProviders()
        for (provider in allProviders)
            log("provider: " + provider)

        //  if no gps provider try gnss
        var filteredGpsProvider: List<String> =
            allProviders.filter { s -> s.contains("gps", ignoreCase = true) }
        // Example: providers passive, network and gnss have no "gps" match, so the gnss list is
        // used.
        if (filteredGpsProvider.isEmpty())
            filteredGpsProvider = allProviders.filter { s -> s.contains("gnss", ignoreCase = true) }


        log("filtered gps provider: " + filteredGpsProvider)

        // Returns with mRunning still false, so a later call searches again.
        if (filteredGpsProvider.isEmpty()) {
            log("no GPS provider found!")
            return
        }

        // Either fine or coarse permission is enough; with neither, mRunning stays false and
        // nothing is registered.
        if (ActivityCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // no location permission: updates are not started
        } else {
            mRunning = true
            // Asks for fixes every 1000 ms with a minimum distance of 0 m, so fixes arrive even
            // without movement.
            manager.requestLocationUpdates(
                filteredGpsProvider[0],
                Constants.LOCATION_UPDATE_INTERVAL_IN_MS,
                0f,
                mLocationListener
            )
        }
    }


    fun stopLocationUpdates() {
        val manager = mManager

        if (manager == null)
            return

        // Cleared so the next startLocationUpdates registers the listener again.
        mRunning = false
        manager.removeUpdates(mLocationListener)
        log("stopped gps pure updates")

    }

}
