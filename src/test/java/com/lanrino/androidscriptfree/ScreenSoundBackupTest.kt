/*
 * Checks under Robolectric what WebAPI calls do to the activity: window flags, orientation, the
 * foreground notification, document-picker export and restore, the licences dialog and alarm sound
 * playback. Each test works on the one Host built for its test instance and inspects shadows.
 * These cover the window's flags, started services and activities, results fed back through
 * receiveResult, and the shadow MediaPlayer's state and position. The backup tests back a fixed
 * content URI with in-memory streams so that onActivityResult has something to write to or read
 * from.
 */
package com.lanrino.androidscriptfree

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreenSoundBackupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host()
    /**
     * The tests hand this URI back as the picker's chosen file and register an in-memory stream
     * for it.
     */
    private val uri = Uri.parse("content://documents/backup.txt")

    @Test
    fun switchesFullScreen() {
        host.api.fullScreen(true)
        // Masks out the one flag, so other window flags cannot affect the check.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        host.api.fullScreen(false)
        assertEquals(0, host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    @Test
    fun locksOrientation() {
        host.api.lockOrientation(true, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.requestedOrientation)
        host.api.lockOrientation(false, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
    }

    @Test
    fun showsNotificationTexts() {
        host.api.setNotificationText("ticker", "title", "body")
        val intent = shadowOf(app).nextStartedService
        // The started intent is replayed into a service built by hand, because Robolectric does
        // not run started services itself.
        val service = Robolectric.buildService(NotificationService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(Constants.NOTIFICATION_CHANNEL_ID, notification.channelId)
        // The channel must exist, which onCreate ensures at startup.
        assertNotNull((app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel(notification.channelId))
        assertEquals("ticker", notification.tickerText)
        assertEquals("title", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("body", notification.extras.getString(Notification.EXTRA_TEXT))
        // The notification's content intent must be both updatable and immutable.
        assertEquals(PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, shadowOf(notification.contentIntent).flags)
        // Destroying the activity must stop the notification service.
        host.controller.destroy()
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun exportsToChosenFile() {
        host.api.exportStringToFile("backup.txt", "saved")
        val request = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(Constants.REQUEST_CREATE_FILE, request.requestCode)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals(setOf(Intent.CATEGORY_OPENABLE), request.intent.categories)
        assertEquals("text/plain", request.intent.type)
        assertEquals("backup.txt", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val file = ByteArrayOutputStream()
        // Registered before receiveResult so that writing to the URI fills this buffer.
        shadowOf(host.activity.contentResolver).registerOutputStream(uri, file)
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("saved", file.toString())
    }

    @Test
    fun restoresFromChosenFile() {
        host.api.requestRestoreString("backup.txt")
        val request = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(Constants.REQUEST_OPEN_FILE, request.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals(setOf(Intent.CATEGORY_OPENABLE), request.intent.categories)
        assertEquals("text/plain", request.intent.type)
        shadowOf(host.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("saved \"1\"".toByteArray()))
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The file text saved "1" reaches the restore call JSON-quoted, with its inner quotes
        // escaped.
        assertEquals("if (typeof OnRestoreString !== 'undefined') OnRestoreString(\"saved \\\"1\\\"\")", host.js)
    }

    @Test
    fun cancelledFileDialogsWriteAndSendNothing() {
        val file = ByteArrayOutputStream()
        shadowOf(host.activity.contentResolver).registerOutputStream(uri, file)
        host.api.exportStringToFile("backup.txt", "saved")
        // Cancelled results carry no data, and neither dialog may write a file or run JavaScript.
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        host.api.requestRestoreString("backup.txt")
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(0, file.size())
        assertNull(host.js)
    }

    @Test
    fun showsLicences() {
        host.api.showLicensesActivity("Licences")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Licences", shadowOf(dialog).title)
        // Identifies the licences resource as the dialog message by a phrase it contains.
        assertTrue(shadowOf(dialog).message.contains("Kotlin standard library"))
    }

    @Test
    fun playsPausesAndRestartsSounds() {
        for (id in listOf(R.raw.alarm1_eguit, R.raw.alarm2_eguit)) {
            val sound = Uri.parse("android.resource://" + BuildConfig.APPLICATION_ID + "/" + id)
            // Gives each alarm sound a duration of 3000 ms with no preparation delay, so the
            // shadow player can play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(3000, 0))
        }
        // Reads the private mMediaPlayer by reflection, so the same player must serve every
        // playSound and stopSound call below.
        val player = ReflectionHelpers.getField<MediaPlayer>(host.api.alarms, "mMediaPlayer")
        host.api.playSound("1")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(player.isPlaying)
        // After 1 s of playback, stopSound pauses rather than stops, so the position stays at 1000
        // ms.
        host.api.stopSound()
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).state)
        assertEquals(1000, player.currentPosition)
        // Playing the same sound again must restart it from position 0.
        host.api.playSound("1")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isPlaying)
        assertEquals(0, player.currentPosition)
        // Idling for 4 s runs past the 3000 ms end, so playback completes, and the position is
        // expected back at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player).state)
        assertEquals(0, player.currentPosition)
        // An id with no matching sound must leave the player reset to IDLE.
        host.api.playSound("9")
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).state)
    }
}
