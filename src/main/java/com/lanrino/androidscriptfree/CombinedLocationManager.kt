/*
 * Merges location fixes into one current fix and pushes it to the web page in the activity. start
 * creates a LocationClient and a GpsLocation once, hands both this manager, and reuses them after
 * stop. GpsLocation reports each fix to setLocation, which decides whether to replace the stored
 * fix. sendCurrentLocation delivers the stored fix through runJS at most once per accepted fix.
 * requestLocationAddress sends the fix to AddressIntentService, and the answer returns through
 * AddressResultReceiver.
 */
package com.lanrino.androidscriptfree

import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class CombinedLocationManager(private val mActivity: AndroidScriptFree) {
    /**
     * Measured in nanoseconds to match elapsedRealtimeNanos: 1000 ms times 4,000,000 gives
     * 4,000,000,000 ns, which is 4 s.
     */
    private val mGoogleServiceDelay = Constants.LOCATION_UPDATE_INTERVAL_IN_MS * 4000000L // 4 secs
    private val l = LogUtil(mActivity, "MyCombinedLocator")
    private var mGlc: LocationClient? = null
    private var mGps: GpsLocation? = null
    private var mRunning = false

    private var mAlreadyUsed: Boolean = false//true: location data was already sent to web page
    private var mLastTimeStamp: Long = 0
    private var mLocation: Location? = null

    /**
     * Handler() binds to the Looper of the thread that constructs this manager, so onReceiveResult
     * runs on that thread.
     */
    private var mResultReceiver: AddressResultReceiver = AddressResultReceiver(Handler())

    /**
     * Sources start only with location permission; without it mRunning stays false, and the send
     * and address methods then do nothing or answer empty.
     */
    fun start() {
        if (mActivity.checkLocationPermission()) {
            mRunning = true
            if (mGlc == null)
                mGlc = LocationClient(mActivity, this)
            mGlc?.start()
            if (mGps == null)
                mGps = GpsLocation(mActivity, this)
            mGps?.startLocationUpdates()
        } else {
            mRunning = false
        }
    }

    fun stop() {
        mRunning = false
        mGlc?.stop()
        mGps?.stopLocationUpdates()
    }


    /////////////////// callback for locations

    @Synchronized
    fun setLocation(newLoc: Location?, provider: Int) {
        if (newLoc != null) {
            val tooLittleTimeDiff =
                newLoc.elapsedRealtimeNanos <=
                        mLastTimeStamp + mGoogleServiceDelay

            val isGPS = provider == Constants.INTERNAL_GPS_PROVIDER
            // GPS fixes always replace the stored fix; other providers replace it only when more
            // than 4 s newer than the last accepted one. Example: last accepted at 10 s, a non-GPS
            // fix at 13 s gives 13e9 <= 14e9 and is dropped, but one at 14.5 s is kept.
            if (isGPS || !tooLittleTimeDiff)
            {
                // if gps or ok interval since gps location: reset timestamp
                mAlreadyUsed = false
                mLastTimeStamp = newLoc.elapsedRealtimeNanos
                mLocation = newLoc
            }
        }
    }

    @Synchronized
    fun sendCurrentLocation() {
        if (!mRunning) return

        if (mLocation == null) {
            l.d("combined SEND loc UNDEFINED")
            return
        }
        // Cleared only when setLocation accepts a new fix, so the page never gets the same fix
        // twice.
        if (mAlreadyUsed) {
            return
        }


        var fVertAcc = 0f
        var fBearAcc = 0f
        var fSpeedAcc = 0f
        // Below API 26 these three accuracies are sent as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //  added in API level 26 only
            fSpeedAcc = mLocation!!.getSpeedAccuracyMetersPerSecond()
            fVertAcc = mLocation!!.getVerticalAccuracyMeters()
            fBearAcc = mLocation!!.getBearingAccuracyDegrees()
        }

        // loc_OnChange is called only if the page defines it; time is in milliseconds, so
        // 5,000,000,000 ns becomes 5000.
        mActivity.runJS(
            "if (typeof loc_OnChange !== 'undefined') loc_OnChange({"

                    + "provider:\"" + mLocation!!.provider + "\","
                    + "latitude:" + mLocation!!.latitude + ","
                    + "longitude:" + mLocation!!.longitude + ","

                    + "accuracy:" + mLocation!!.accuracy + ","

                    + "hasSpeed:" + (if (mLocation!!.hasSpeed()) "1" else "0") + ","
                    + "speed:" + mLocation!!.speed + ","
                    + "speedAccuracy:" + fSpeedAcc + ","

                    + "altitude:" + mLocation!!.altitude + ","
                    + "verticalAccuracy:" + fVertAcc + ","

                    + "bearing:" + mLocation!!.bearing + ","
                    + "bearingAccuracy:" + fBearAcc + ","

                    + "time:" + (mLocation!!.elapsedRealtimeNanos / 1000000) // elapsedRealTime

                    + "})"
        )

        mAlreadyUsed = true
    }


    fun requestLocationAddress() {
        // Copied once so the null check and the intent extra use the same fix even if setLocation
        // replaces mLocation meanwhile.
        val location = mLocation

        // Any missing precondition answers the page at once with an empty address instead of
        // starting the service.
        if (!mRunning || location == null || !Geocoder.isPresent()) {
            mActivity.callOnEventJS(WebApiConstants.FUNCTION_ADDRESS_RESULT, "")
            return
        }

        val intent = Intent(mActivity, AddressIntentService::class.java)
        intent.putExtra(Constants.RECEIVER, mResultReceiver)
        intent.putExtra(Constants.LOCATION_DATA_EXTRA, location)
        mActivity.startService(intent)
    }

    /**
     * Receiver for data sent from AddressIntentService.
     */
    inner class AddressResultReceiver(handler: Handler) :
        ResultReceiver(handler) {
        /**
         * Receives data sent from AddressIntentService and passes the address to the web page.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // A bundle without the key yields an empty string, the same value the page gets on
            // failure.
            var addr = resultData.getString(Constants.RESULT_DATA_KEY) ?: ""
            mActivity.callOnEventJS(WebApiConstants.FUNCTION_ADDRESS_RESULT, addr)
        }
    }
}
