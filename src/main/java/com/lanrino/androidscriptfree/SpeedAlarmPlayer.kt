/*
 * Plays one of two bundled alarm clips through a single MediaPlayer. startSound with a new id
 * stops and resets the player and prepares the clip asynchronously; onPrepared then sets
 * allowPlaying and starts playback once. Later calls with the same id rewind and replay, and
 * stopSound pauses. allowPlaying guards every call that needs a prepared player.
 */
package com.lanrino.androidscriptfree

import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

import java.io.IOException

class SpeedAlarmPlayer(private val context: AndroidScriptFree) :
    MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private var allowPlaying: Boolean
    private val mMediaPlayer: MediaPlayer =
        MediaPlayer()
    private var currentStringId = ""

    /**
     * Returns true only for ids "1" and "2" once their data source is set; any other id leaves the
     * player reset with allowPlaying false, so it stays silent until a known id arrives.
     */
    private fun selectMedia(id: String): Boolean {
        if (allowPlaying && mMediaPlayer.isPlaying) {
            mMediaPlayer.stop()
        }
        allowPlaying = false
        mMediaPlayer.reset()
        var resId = 0

        if (id == "1") {
            resId = R.raw.alarm1_eguit
        }
        if (id == "2") {
            resId = R.raw.alarm2_eguit
        }

        if (resId != 0) {
            try {
                mMediaPlayer.setDataSource(
                    context.applicationContext,
                    Uri.parse("android.resource://" + BuildConfig.APPLICATION_ID + "/" + resId)
                )
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
            mMediaPlayer.prepareAsync()

            return true
        }
        return false
    }

    fun startSound(idstr: String) {
        // only start sound if new sound

        if (idstr == currentStringId) {
            if (allowPlaying) {
                if (!mMediaPlayer.isPlaying) {
                    mMediaPlayer.seekTo(0)
                    mMediaPlayer.start()
                }
            }
        } else {
            currentStringId = idstr
            selectMedia(idstr)
        }
    }

    fun stopSound() {
        if (allowPlaying) {
            if (mMediaPlayer.isPlaying) {
                mMediaPlayer.pause()
            }
        }
    }

    override fun onPrepared(player: MediaPlayer) {
        allowPlaying = true
        mMediaPlayer.setLooping(false)
        mMediaPlayer.start()
    }

    /**
     * Returning true marks the error as handled, so onCompletion is not called; a prepared player
     * is re-prepared with the same clip.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.d("MyApplication", "Mediaplayer onError; what: " + what + ", extra:" + extra)
        if (allowPlaying) {
            selectMedia(currentStringId)
        } else {
            mMediaPlayer.reset()
        }
        return true
    }

    fun release() {
        mMediaPlayer.release()
    }

    override fun onCompletion(mp: MediaPlayer) {
        mMediaPlayer.seekTo(0)
    }

    init {
        allowPlaying = false
        mMediaPlayer.setOnPreparedListener(this)
        mMediaPlayer.setOnErrorListener(this)
        mMediaPlayer.setOnCompletionListener(this)
    }
}
