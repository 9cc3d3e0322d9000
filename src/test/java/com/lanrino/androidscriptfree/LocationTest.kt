/*
 * Drives the app's location features through the WebAPI and the activity's CombinedLocationManager
 * under Robolectric, then reads back the JavaScript the activity ran last. Fixes come either from
 * the shadow LocationManager or straight from setLocation. locating() grants fine location, starts
 * the locator and idles every looper so that listeners are registered. sentFix() tells whether
 * requestLocation sent anything by first evaluating a marker string. Further tests cover provider
 * on/off events, address lookup through AddressIntentService with a shadowed Geocoder, the
 * settings-dialog result, permission requests and the resume callback.
 */
package com.lanrino.androidscriptfree

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /**
     * Builds a fix stamped with an elapsed-realtime time; for example, seconds 13.0 gives
     * 13000000000 ns. Fixes are compared by this time.
     */
    private fun fix(provider: String, seconds: Double, latitude: Double = 48.2) = Location(provider).apply {
        this.latitude = latitude
        longitude = 16.4
        speed = 5f
        elapsedRealtimeNanos = (seconds * 1e9).toLong()
    }

    /**
     * The text callOnEventJS is expected to produce for a plain param. It does no escaping, so
     * param must contain no quotes or backslashes.
     */
    private fun event(function: String, param: String) = "if (typeof $function !== 'undefined') $function(\"$param\")"

    /**
     * Idles all loopers, main and background, so that posted location and provider callbacks run
     * before the assertions.
     */
    private fun idle() = ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }

    private fun locating(): Host {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val host = Host()
        host.api.startLocator()
        idle()
        return host
    }

    private fun sentFix(host: Host): String? {
        // Marker: if requestLocation runs no JavaScript, host.js still returns this string.
        host.activity.runJS("nothing sent")
        host.api.requestLocation()
        return host.js
    }

    @Test
    fun sendsGpsFixOnceAndStops() {
        val host = locating()
        gps.simulateLocation(fix(LocationManager.GPS_PROVIDER, 10.0))
        idle()
        val sent = sentFix(host)!!
        assertTrue(sent, sent.startsWith("if (typeof loc_OnChange !== 'undefined') loc_OnChange({provider:\"gps\",latitude:48.2,longitude:16.4,"))
        assertTrue(sent, sent.contains(",hasSpeed:1,speed:5.0,"))
        // A fix is sent only once, so a second request without a new fix sends nothing.
        assertEquals("nothing sent", sentFix(host))
        host.api.stopLocator()
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun startsNothingWithoutPermission() {
        val host = Host()
        host.api.startLocator()
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        // Without permission, startLocator registers nothing, and even a fix pushed straight into
        // setLocation must not be sent.
        host.activity.clm!!.setLocation(fix(LocationManager.GPS_PROVIDER, 10.0), Constants.INTERNAL_GPS_PROVIDER)
        assertEquals("nothing sent", sentFix(host))
    }

    @Test
    fun takesOtherFixesOnlyFourSecondsAfterTheLast() {
        val host = locating()
        val clm = host.activity.clm!!
        // GPS fix at 10 s; the fused fix at 13 s is only 3 s later, so it is ignored and gps
        // stays. The fused fix at 14.5 s is 4.5 s later and replaces it, and the gps fix at 15 s
        // is taken even though it comes 0.5 s after that.
        clm.setLocation(fix(LocationManager.GPS_PROVIDER, 10.0), Constants.INTERNAL_GPS_PROVIDER)
        clm.setLocation(fix("fused", 13.0), Constants.GOOGLE_PLAY_LOCATION_PROVIDER)
        assertTrue(sentFix(host)!!.contains("provider:\"gps\""))
        clm.setLocation(fix("fused", 14.5), Constants.GOOGLE_PLAY_LOCATION_PROVIDER)
        assertTrue(sentFix(host)!!.contains("provider:\"fused\""))
        clm.setLocation(fix(LocationManager.GPS_PROVIDER, 15.0), Constants.INTERNAL_GPS_PROVIDER)
        assertTrue(sentFix(host)!!.contains("provider:\"gps\""))
    }

    @Test
    fun stopLetsFusedUpdatesRestartAtOnce() {
        val host = locating()
        host.api.stopLocator()
        // Reads the private fields mGlc and mRequestingLocationUpdates by reflection, so renaming
        // either breaks this test. The flag must be false after a stop so that a later start asks
        // for updates again.
        val client = ReflectionHelpers.getField<LocationClient>(host.activity.clm, "mGlc")
        assertFalse(ReflectionHelpers.getField(client, "mRequestingLocationUpdates"))
    }

    @Test
    fun tellsPageWhenGpsTurnsOffAndOn() {
        val host = locating()
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        idle()
        assertEquals(event("OnInternalGpsService", "provider_disabled"), host.js)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        idle()
        assertEquals(event("OnInternalGpsService", "provider_enabled"), host.js)
    }

    @Test
    @Config(shadows = [GeocoderWithAddress::class])
    fun sendsAddressOfFix() {
        val host = locating()
        host.api.requestLocationAddress()
        // With no fix yet, the page gets an empty address straight away.
        assertEquals(event("OnAddressData", ""), host.js)
        gps.simulateLocation(fix(LocationManager.GPS_PROVIDER, 10.0))
        idle()
        host.api.requestLocationAddress()
        // With a fix, the request starts AddressIntentService. The test runs that service by hand
        // and expects the address lines, admin area and country from GeocoderWithAddress.
        val intent = shadowOf(app).nextStartedService
        assertEquals(AddressIntentService::class.java.name, intent.component!!.className)
        Robolectric.buildService(AddressIntentService::class.java, intent).create().startCommand(0, 1)
        idle()
        assertEquals(event("OnAddressData", "A, B, X, ---Y"), host.js)
    }

    @Test
    fun addressServiceSendsItsErrors() {
        val results = mutableListOf<String?>()
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                assertEquals(Constants.FAILURE_RESULT, resultCode)
                results.add(resultData.getString(Constants.RESULT_DATA_KEY))
            }
        }
        // Three inputs are sent: no location, latitude 200, and a valid fix without the address
        // shadow. Each must come back as FAILURE_RESULT, with the messages "",
        // invalid_lat_long_used and "".
        for (location in listOf(null, fix("gps", 1.0, latitude = 200.0), fix("gps", 1.0))) {
            val intent = Intent(app, AddressIntentService::class.java)
                .putExtra(Constants.RECEIVER, receiver).putExtra(Constants.LOCATION_DATA_EXTRA, location)
            Robolectric.buildService(AddressIntentService::class.java, intent).create().startCommand(0, 1)
            idle()
        }
        assertEquals(listOf("", "invalid_lat_long_used", ""), results)
    }

    @Test
    fun answersSettingsDialog() {
        val host = locating()
        host.api.stopLocator()
        // A cancelled settings dialog must send settings_denied and leave GPS unregistered.
        // RESULT_OK must restart the locator with exactly one GPS listener.
        settingsResult(host, Activity.RESULT_CANCELED)
        assertEquals(event("OnGoogleApiService", "settings_denied"), host.js)
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        settingsResult(host, Activity.RESULT_OK)
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
    }

    /**
     * Calls the protected onActivityResult by reflection with a null data intent, which the
     * settings branch never reads.
     */
    private fun settingsResult(host: Host, resultCode: Int) = ReflectionHelpers.callInstanceMethod<Unit>(
        host.activity, "onActivityResult",
        ClassParameter.from(Int::class.javaPrimitiveType, Constants.REQUEST_CHECK_SETTINGS),
        ClassParameter.from(Int::class.javaPrimitiveType, resultCode),
        ClassParameter.from(Intent::class.java, null)
    )

    @Test
    fun asksPermissionOnlyWhenNoneGranted() {
        val host = Host()
        // With nothing granted, the check must request both permissions with
        // REQUEST_PERMISSIONS_REQUEST_CODE.
        host.api.checkLocationPermission()
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(Constants.REQUEST_PERMISSIONS_REQUEST_CODE, request.requestCode)
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions
        )
        // Coarse location alone counts as granted, so a new host asks for nothing, while
        // requestLocationPermission still asks unconditionally.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val granted = Host()
        granted.api.checkLocationPermission()
        assertNull(shadowOf(granted.activity).lastRequestedPermission)
        granted.api.requestLocationPermission()
        assertEquals(Constants.REQUEST_PERMISSIONS_REQUEST_CODE, shadowOf(granted.activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun resumeReachesPageOnlyAfterInitReady() {
        val host = Host()
        // Before appInitReady, a resume runs no JavaScript, so host.js stays null.
        host.controller.pause().resume()
        assertNull(host.js)
        host.api.appInitReady()
        host.controller.pause().resume()
        assertEquals(event("OnResume", ""), host.js)
    }
}

/** Geocoder whose lookups find the address "A, B" in X, Y. */
@Implements(Geocoder::class)
class GeocoderWithAddress {
    /**
     * Answers every Geocoder lookup in tests that list this shadow, ignoring the coordinates and
     * maxResults.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.US).apply {
            setAddressLine(0, "A")
            setAddressLine(1, "B")
            adminArea = "X"
            countryName = "Y"
        })

    companion object {
        // isPresent is static on Geocoder, so the shadow supplies it as a @JvmStatic companion
        // method; returning true reports a geocoder as available.
        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}
