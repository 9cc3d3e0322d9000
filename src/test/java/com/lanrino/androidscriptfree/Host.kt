package com.lanrino.androidscriptfree

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts AndroidScriptFree as Robolectric hosts it, and finds the page's WebView and the WebAPI
 * that the activity handed to it.
 */
class Host(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(AndroidScriptFree::class.java, intent).setup()
    val activity: AndroidScriptFree = controller.get()
    val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
    val webView = content.getChildAt(0) as WebView
    val api = shadowOf(webView).getJavascriptInterface(AndroidScriptFree.JS_INTERFACE) as WebAPI

    /** The JavaScript that the activity ran last. */
    val js: String? get() = shadowOf(webView).lastEvaluatedJavascript
}
