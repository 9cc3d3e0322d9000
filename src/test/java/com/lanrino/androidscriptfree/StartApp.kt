package com.lanrino.androidscriptfree

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts AndroidScriptFree under Robolectric, its host here, and prints what its WebView loaded and
 * the JavaScript that ran: `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val host = Host()
        val url = shadowOf(host.webView).lastLoadedUrl
        println("loaded: $url")
        println(host.activity.assets.open(url.removePrefix("file:///android_asset/")).bufferedReader().readText())
        println("JavaScript that ran: ${host.js ?: "none yet"}")
    }
}
