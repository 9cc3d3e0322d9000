/*
 * Exercises WebAPI methods that need only the activity and the platform, each on a fresh Host,
 * some built with a launch intent. The methods cover stored texts, distance, launch-intent data,
 * installed-app versions, opening URLs, explicit and share intents, toasts, the 12/24-hour setting
 * and finishing the activity. Results are checked through return values or through the activity
 * shadow's next started activity.
 */
package com.lanrino.androidscriptfree

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebAPITest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savesLoadsAndDeletesTexts() {
        val api = Host().api
        api.saveText("speed", "42")
        assertEquals("42", api.loadText("speed"))
        api.deleteText("speed")
        // A deleted key reads back as the empty string, while a key holding a non-string value
        // reads back as the marker text.
        assertEquals("", api.loadText("speed"))
        api.appSettings.edit().putInt("speed", 42).apply()
        assertEquals("[key found but no string]", api.loadText("speed"))
    }

    @Test
    fun measuresDistance() {
        // One degree of longitude at the equator is about 111195 m; the check allows 500 m either
        // way.
        assertEquals(111195f, Host().api.getDistanceBetween(0f, 0f, 0f, 1f), 500f)
    }

    @Test
    fun readsIntentData() {
        val fixed = Intent().putExtra("kwdtachodata", "fixed").putExtra("other", "x")
        // The kwdtachodata extra takes precedence over every other extra, and the argument is
        // ignored.
        assertEquals("fixed", Host(fixed).api.getIntentData("unused"))
        val items = Intent().putExtra("a", "x").putExtra("items", """[{"id":1}]""").putExtra("z", 3)
        // Without that extra and with a null argument, the items extra is returned; an intent with
        // neither extra gives "".
        assertEquals("""[{"id":1}]""", Host(items).api.getIntentData(null))
        assertEquals("", Host(Intent()).api.getIntentData(null))
    }

    @Test
    fun tellsInstalledAppsVersion() {
        val api = Host().api
        // An installed package answers with its version name, and an unknown one with the empty
        // string.
        assertEquals(BuildConfig.VERSION_NAME, api.isAppInstalled(BuildConfig.APPLICATION_ID))
        assertEquals("", api.isAppInstalled("no.such.app"))
    }

    @Test
    fun opensUrlOnlyWithHandler() {
        val host = Host()
        // With no activity handling ACTION_VIEW for https, openUrl returns false.
        assertFalse(host.api.openUrl("https://example.org/"))
        val browser = ComponentName("org.browser", "org.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        assertTrue(host.api.openUrl("https://example.org/"))
        val started = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.org/"), started.data)
    }

    @Test
    fun sendsExplicitIntent() {
        val host = Host()
        host.api.sendExplicitIntent("org.mail", "org.mail.Compose", "org.mail.SEND", "org.mail.CAT", "", "body", "hi")
        val started = shadowOf(host.activity).nextStartedActivity
        assertEquals(ComponentName("org.mail", "org.mail.Compose"), started.component)
        assertEquals("org.mail.SEND", started.action)
        assertEquals("hi", started.getStringExtra("body"))
        // CATEGORY_LAUNCHER is added alongside the given category, and the empty-string arguments
        // add nothing.
        assertEquals(setOf(Intent.CATEGORY_LAUNCHER, "org.mail.CAT"), started.categories)
        // checkActivities makes starting an unknown component throw, so this test passes only if
        // sendExplicitIntent keeps that exception from escaping.
        shadowOf(app).checkActivities(true)
        host.api.sendExplicitIntent("org.mail", "org.mail.Missing", "org.mail.SEND", "", "", "body", "hi")
    }

    @Test
    fun sharesText() {
        val host = Host()
        host.api.shareText("my speed", "Share")
        val chooser = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent travels inside the chooser as EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("my speed", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun showsToast() {
        Host().api.showToast("hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tellsHourFormat() {
        val api = Host().api
        // TIME_12_24 is written straight into the system settings before each check, so each check
        // reads the latest value.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
        assertTrue(api.is24HourFormat())
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
        assertFalse(api.is24HourFormat())
    }

    @Test
    fun exitFinishes() {
        val host = Host()
        host.api.Exit()
        assertTrue(host.activity.isFinishing)
    }
}
