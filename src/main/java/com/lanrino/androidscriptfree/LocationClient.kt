/*
 * Wraps the Play services fused location provider so that fixes reach mClm through setLocation,
 * tagged with Constants.GOOGLE_PLAY_LOCATION_PROVIDER. The constructor builds the callback, then a
 * high-accuracy request, then a settings request from it. start() first asks the settings client
 * whether device settings satisfy the request, then rechecks the fine-location permission and
 * registers for updates; stop() unregisters the same callback. Two flags coordinate them:
 * isRunning records that updates are wanted, and mRequestingLocationUpdates that a request is
 * pending or active, which keeps repeated start() calls from registering twice. A settings failure
 * either opens a resolution dialog or notifies the page through mActivity.callOnEventJS.
 */
package com.lanrino.androidscriptfree

import android.Manifest
import android.annotation.SuppressLint
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Looper

import androidx.core.app.ActivityCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnSuccessListener

class LocationClient(
    val mActivity: AndroidScriptFree,
    private val mClm: CombinedLocationManager) : OnConnectionFailedListener {
    /**
     * Created once in the init block; stop() passes this same instance to removeLocationUpdates,
     * which unregisters by callback identity, so the instance must not be replaced while updates
     * run.
     */
    lateinit var mLocationCallback: LocationCallback
    val mFusedLocationClient: FusedLocationProviderClient
    private val mSettingsClient: SettingsClient
    lateinit var mLocationRequest: LocationRequest
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    private var isRunning = false
    /**
     * Set from the moment start() sends the settings check, so it also covers the asynchronous gap
     * before updates are actually registered; a failed check, a failed permission test or stop()
     * clears it.
     */
    private var mRequestingLocationUpdates = false

    init {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity)
        mSettingsClient = LocationServices.getSettingsClient(mActivity)

        // Order matters: buildLocationSettingsRequest adds mLocationRequest to its builder, so
        // createLocationRequest must run first.
        createLocationCallback()
        createLocationRequest()
        buildLocationSettingsRequest()
    }

    /**
     * With doLog false, every l.b call in this class is silent: LogUtil.b neither writes to logcat
     * nor forwards to the page.
     */
    val l = LogUtil(mActivity, "MyLocator", false)

    private fun createLocationCallback() {
        mLocationCallback = object : LocationCallback() {
            // Only lastLocation of each batch is forwarded; earlier fixes in the same result are
            // not passed on.
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // location is received
                mClm.setLocation(locationResult.lastLocation, Constants.GOOGLE_PLAY_LOCATION_PROVIDER)
            }
        }
    }

    private fun createLocationRequest() {
        mLocationRequest = LocationRequest()
        mLocationRequest.interval = Constants.LOCATION_UPDATE_INTERVAL_IN_MS
        mLocationRequest.fastestInterval = Constants.FASTEST_LOCATION_UPDATE_INTERVAL_IN_MS
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    private fun buildLocationSettingsRequest() {
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest)
        mLocationSettingsRequest = builder.build()
    }

    fun stop() {
        l.b("TRYING to stop LocUpdates")

        // Does nothing unless start() has run since the last stop() or settings failure.
        if (isRunning) {
            isRunning = false

            // The flag is cleared at once, so a start() right after this sends a new request.
            if (mRequestingLocationUpdates) {
                l.b("stopLocUpdates")
                mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                mRequestingLocationUpdates = false
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // Set before the guard, so a second start() while a request is pending only marks updates
        // as wanted again; for example start(), start() yields one settings check and one
        // registration.
        isRunning = true

        if (!mRequestingLocationUpdates) {
            l.b("startLocUpdates (mRequestingLocationUpdates)")
            mRequestingLocationUpdates = true

            // Listeners scoped to mActivity run on its main thread and are dropped when the
            // activity stops.
            mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(
                    mActivity,
                    object : OnSuccessListener<LocationSettingsResponse> {
                        override fun onSuccess(response: LocationSettingsResponse) {
                            // The permission is tested right before registering, since the lint
                            // warning for it is suppressed on start().
                            val hasPermission = (ActivityCompat.checkSelfPermission(
                                mActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                                    == PackageManager.PERMISSION_GRANTED)
                            if (!hasPermission) {
                                l.b("permission double check failed!")
                                // A later start() checks again once the permission is granted.
                                mRequestingLocationUpdates = false
                                return
                            }
                            // Looper.myLooper() is the main looper here because this listener runs
                            // on the main thread, so onLocationResult and mClm.setLocation run
                            // there too.
                            mFusedLocationClient.requestLocationUpdates(
                                mLocationRequest,
                                mLocationCallback,
                                Looper.myLooper()
                            )
                                .addOnCompleteListener(mActivity) { task ->
                                    if (task.isSuccessful) {
                                        l.b("request loc. updates: success")
                                    } else {
                                        l.b("request loc. updates: exception: ${task.exception}")
                                    }

                                }
                        }
                    })
                .addOnFailureListener(mActivity) { e ->
                    val statusCode = (e as ApiException).statusCode
                    when (statusCode) {
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                            l.b(
                                "Location settings are not satisfied. Attempting to upgrade " +
                                        "location settings, code: " + statusCode
                            )
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the
                                // result in onActivityResult().
                                val rae = e as ResolvableApiException

                                // REQUEST_CHECK_SETTINGS is what onActivityResult receives for
                                // this dialog.
                                rae.startResolutionForResult(mActivity, Constants.REQUEST_CHECK_SETTINGS)
                            } catch (sie: IntentSender.SendIntentException) {
                                l.b("PendingIntent unable to execute request.")
                            }
                            // Both flags are reset so that a later start() runs the settings
                            // check again after the user answers the dialog, or if it failed.
                            isRunning = false
                            mRequestingLocationUpdates = false
                        }
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            val errorMessage =
                                "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings, status code: $statusCode."
                            l.b(errorMessage)
                            mRequestingLocationUpdates = false
                            isRunning = false
                            // Tells the page through the JS event hook that the device settings
                            // cannot meet the high-accuracy request, since no dialog can change
                            // them.
                            mActivity.callOnEventJS(WebApiConstants.FUNCTION_GOOGLE_API, WebApiConstants.PARAM_GPS_INADEQUATE)
                        }
                    }
                }
        }
    }

    /**
     * Handles Play services connection errors: an error that carries a resolution is launched for
     * result, and any other error is only logged.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        l.b(
            "gms connect  code: " + connectionResult.errorCode +
                    ", msg: " + connectionResult.errorMessage
        )
        l.b("gms connect  resolution?: " + connectionResult.hasResolution())
        if (connectionResult.hasResolution()) {
            // FAILURE_RESOLUTION_1 keeps this result apart from the settings dialog's
            // REQUEST_CHECK_SETTINGS in onActivityResult.
            connectionResult.startResolutionForResult(mActivity, Constants.FAILURE_RESOLUTION_1)
        }
    }

}
