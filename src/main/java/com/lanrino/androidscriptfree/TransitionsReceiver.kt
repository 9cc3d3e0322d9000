/*
 * BroadcastReceiver that ignores intents whose action differs from TRANSITIONS_RECEIVER_ACTION and
 * logs the activity type and transition type of each activity-transition event in the rest. Its
 * logger has doLog false, so the logging is silent.
 */
package com.lanrino.androidscriptfree

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.google.android.gms.location.ActivityTransitionResult

class TransitionsReceiver(mActivity: AndroidScriptFree) : BroadcastReceiver() {
    private val myTag = "myActiTransiReceiver"
    private val l = LogUtil(mActivity, myTag, false)

    override fun onReceive(context: Context, intent: Intent) {
        l.b("recog transition receive")
        if (!TextUtils.equals(TRANSITIONS_RECEIVER_ACTION, intent.action)) {
            l.b("recog transition, unsupported action: " + intent.action)
            return
        }
        if (ActivityTransitionResult.hasResult(intent)) {
            val result = ActivityTransitionResult.extractResult(intent)
            for (event in result!!.transitionEvents) {
                l.b("recog Transition: " + event.activityType + " (" + event.transitionType + ") ")
            }
        }
    }

    /**
     * Built from BuildConfig.APPLICATION_ID with no separator; whatever sends transitions here
     * must use exactly this action.
     */
    private val TRANSITIONS_RECEIVER_ACTION = BuildConfig.APPLICATION_ID + "TRANSITIONS_RECEIVER_ACTION"
}
