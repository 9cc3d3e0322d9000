/*
 * Checks under Robolectric that the WebAPI ad calls leave the activity's vertical layout with only
 * the WebView when ads are off. With ads on, the layout must hold one loading banner as its second
 * child, and that banner must hide and show on request.
 */
package com.lanrino.androidscriptfree

import android.view.View
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val host = Host()

    @Test
    fun offShowsNoBanner() {
        host.api.initializeAdMob(Constants.ADMOB_OFF)
        assertEquals(1, host.content.childCount)
    }

    @Test
    fun loadsOneBannerBelowPage() {
        // Covers both the non-personalised branch and a plain type that adds no extras.
        for (type in listOf(Constants.ADMOB_NPA, "personalised")) {
            // A fresh Host per type, because each initialisation appends its own banner to the
            // layout.
            val host = Host()
            host.api.initializeAdMob(type)
            assertEquals(2, host.content.childCount)
            val banner = host.content.getChildAt(1) as AdView
            assertEquals(AdSize.BANNER, banner.adSize)
            assertTrue(banner.isLoading)
        }
    }

    @Test
    fun hidesAndShowsBanner() {
        host.api.initializeAdMob(Constants.ADMOB_NPA)
        val banner = host.content.getChildAt(1)
        host.api.setAdmobAdsVisibility(false)
        assertEquals(View.GONE, banner.visibility)
        host.api.setAdmobAdsVisibility(true)
        assertEquals(View.VISIBLE, banner.visibility)
    }
}
