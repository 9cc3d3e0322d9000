/*
 * Tagged debug logger that writes to logcat and forwards each b() message to the page through the
 * activity's callOnEventJS, switching to the UI thread when called from another thread; doLog
 * false silences both.
 */
package com.lanrino.androidscriptfree

import android.os.Looper
import android.util.Log

class LogUtil(
    private val context: AndroidScriptFree,
    private val tag: String = "My",
    private val doLog: Boolean = true
) {
    fun d(msg: String): String {
        if (doLog) {
            Log.d(tag, msg)
        }
        // Returns the tagged text even when doLog is false.
        return "$tag: $msg"
    }

    fun b(msg: String, preventLog: Boolean = false) {
        if (doLog) {
            if (!preventLog) {
                Log.d(tag, msg)
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                context.callOnEventJS(WebApiConstants.FUNCTION_LOG_MESSAGE, msg)
            } else {
                context.runOnUiThread { context.callOnEventJS(WebApiConstants.FUNCTION_LOG_MESSAGE, msg) }
            }
        }
    }
}
