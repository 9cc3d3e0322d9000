package com.lanrino.androidscriptfree

import android.app.IntentService
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log

import java.io.IOException
import java.util.Locale

/**
 * Asynchronously handles an intent using a worker thread. Receives a ResultReceiver object and a
 * location through an intent. Tries to fetch the address for the location using a Geocoder, and
 * sends the result to the ResultReceiver.
 */
class AddressIntentService : IntentService(TAG) {
    protected var mReceiver: ResultReceiver? = null

    protected fun log(msg: String?) {
        if (msg != null) {
            Log.d("MyAddressIntentService", msg)
        }
    }

    /**
     * Tries to get the location address using a Geocoder. If successful, sends an address to a
     * result receiver. If unsuccessful, sends an error message (possibly empty) instead.
     *
     * This service calls this method from the default worker thread with the intent that started
     * the service. When this method returns, the service automatically stops.
     */
    override fun onHandleIntent(intent: Intent?) {
        var str_error_message = ""
        // The receiver is stored before anything is sent, because deliverResultToReceiver
        // dereferences mReceiver with !!. A null intent throws here.
        mReceiver = intent!!.getParcelableExtra(Constants.RECEIVER)
        // With no receiver the service stops silently, since there is nowhere to send a failure.
        if (mReceiver == null) {
            log("No receiver received. There is nowhere to send the results.")
            return
        }

        // Get the location passed to this service through an extra.
        val location = intent.getParcelableExtra<Location>(Constants.LOCATION_DATA_EXTRA)
        if (location == null) {
            log("no location data provided")
            deliverResultToReceiver(Constants.FAILURE_RESULT, "")
            return
        }

        // Address strings come back in the device's default locale.
        val geocoder = Geocoder(this, Locale.getDefault())
        var addresses: List<Address>? = null
        try {
            // With maxResults 1 the list holds at most one address. It may also be null or empty.
            addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
        } catch (e: IOException) {
            // An IOException leaves the message empty, so the receiver gets the same "" as when no
            // address is found.
            log("service_not_available")
            log(e.message)
        } catch (eila: IllegalArgumentException) {
            // Only invalid coordinates produce a non-empty failure message.
            str_error_message = "invalid_lat_long_used"
            log(str_error_message + ". Latitude = " + location.latitude + ", Longitude = " + location.longitude)
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.isEmpty()) {
            if (str_error_message.length == 0) {
                log("no_address_found")
            }
            deliverResultToReceiver(Constants.FAILURE_RESULT, str_error_message)
        } else {
            log("n.o. addresses: " + addresses.size)

            val address = addresses.get(0)
            var addressFragments = ""

            log(address.toString())
            log(address.adminArea)
            log(address.subAdminArea)
            log(address.thoroughfare)
            log(address.subThoroughfare)
            log(address.featureName)
            log(address.locality)
            log(address.subLocality)
            log(address.countryName)

            log(address.premises)
            log(address.postalCode)

            // Join the address lines, separated by commas.
            val maxAddrlidx = address.maxAddressLineIndex
            // getAddressLine is read for every index from 0 through maxAddressLineIndex inclusive;
            // -1 means there are no lines. Example: lines "A", "B", admin area "X" and country "Y"
            // give "A, B, X, ---Y".
            if (maxAddrlidx >= 0) {
                var i = 0
                while (true) {
                    if (addressFragments != "") addressFragments += ", "
                    addressFragments += address.getAddressLine(i)
                    if (i == maxAddrlidx) break
                    i++
                }
            }

            // add admin area (e.g. state)
            if (address.adminArea != null) {
                addressFragments += ", " + address.adminArea
            }

            // add country
            if (address.countryName != null) {
                addressFragments += ", ---" + address.countryName
            }

            deliverResultToReceiver(Constants.SUCCESS_RESULT, addressFragments)
        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private fun deliverResultToReceiver(resultCode: Int, message: String?) {
        val bundle = Bundle()
        bundle.putString(Constants.RESULT_DATA_KEY, message)
        // Callers reach this only after onHandleIntent has checked mReceiver for null.
        mReceiver!!.send(resultCode, bundle)
    }

    companion object {
        /**
         * Passed to the IntentService constructor, where it names the worker thread. Log output
         * uses a different tag.
         */
        private val TAG = "FetchAddressIS"
    }
}
