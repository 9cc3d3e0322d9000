package com.lanrino.androidscriptfree

class Constants {
    companion object {
        ////////////////////////////
//  Constants:
        const val FAILURE_RESULT = 1
        /**
         * CombinedLocationManager's receiver ignores these codes.
         */
        const val SUCCESS_RESULT = 0

        /**
         * These keys are shared by CombinedLocationManager and AddressIntentService. Both sides
         * must use the same constants.
         */
        const val RECEIVER = "com.example.speedo.RECEIVER"
        const val LOCATION_DATA_EXTRA = "com.example.speedo.LOCATION_DATA_EXTRA"

        const val RESULT_DATA_KEY = "com.example.speedo.RESULT_DATA_KEY"


// Used in requesting or checking location permissions.
        const val REQUEST_PERMISSIONS_REQUEST_CODE = 34
// Used in starting location settings.
        const val REQUEST_CHECK_SETTINGS = 1
// For create/open file dialogs
        const val REQUEST_CREATE_FILE = 35
        const val REQUEST_OPEN_FILE = 36


//  Int consts:
//  used by function setLocation as parameter with the source of the location
        const val INTERNAL_GPS_PROVIDER = 0
        const val GOOGLE_PLAY_LOCATION_PROVIDER = 1

        const val FAILURE_RESOLUTION_1 = 50

        const val NOTIFICATION_CHANNEL_ID = "EasySpeedoLocationChannel"


        // Location updates intervals in ms
        const val FASTEST_LOCATION_UPDATE_INTERVAL_IN_MS = 1000L // 1.0 sec
        /**
         * This is the GPS request interval. CombinedLocationManager also scales it into its 4 s
         * window, so changing it changes both.
         */
        const val LOCATION_UPDATE_INTERVAL_IN_MS = 1 * 1000L //  1.0 secs


        const val ADMOB_OFF = "off"
        const val ADMOB_NPA = "npa"
    }

}
