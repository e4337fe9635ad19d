package com.brilaro.myrai_apppartner

import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brilaro.myrai_apppartner.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsThePageWithTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertTrue(webView.parent === refresh)
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebAppInterface)
    }
}
