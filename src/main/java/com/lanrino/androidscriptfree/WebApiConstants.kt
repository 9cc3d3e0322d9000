/*
 * String constants shared with the page's JavaScript: the PARAM_ values are status strings and the
 * FUNCTION_ values are function names, so each must match the script's spelling exactly.
 */
package com.lanrino.androidscriptfree

///////////////////////////////this are Variables for webapi --> DO NOT CHANGE THEM!!!!

//Parameter
class WebApiConstants {
    /**
     * As const vals in a companion object they are compile-time constants, inlined wherever they
     * are used.
     */
    companion object {
        const val PARAM_GPS_ON: String = "provider_enabled"
        const val PARAM_GPS_OFF: String = "provider_disabled"
        const val PARAM_GPS_INADEQUATE: String = "settings_inadequate"
        const val PARAM_GPS_DENIED: String = "settings_denied"


//function
        const val FUNCTION_INTERNAL_GPS: String = "OnInternalGpsService"
        const val FUNCTION_GOOGLE_API: String = "OnGoogleApiService"
        const val FUNCTION_ADDRESS_RESULT: String = "OnAddressData"
        const val FUNCTION_LOG_MESSAGE: String = "OnLogMessage"
        const val FUNCTION_RESUME: String = "OnResume"
        const val FUNCTION_RESTORE: String = "OnRestoreString"
    }
}
