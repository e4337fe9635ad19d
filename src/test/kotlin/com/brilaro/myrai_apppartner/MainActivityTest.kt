/*
 * Checks MainActivity's screen and the bridge its page calls. The screen shows a WebView inside a
 * pull-to-refresh layout with the bundled page, and loads a link's URL only from the partner
 * server over https. The bridge reports device and network facts and opens links. The screen also
 * handles cancelled permission requests, pull-to-refresh and the back button, and rounding is
 * checked under a comma-decimal locale.
 */
package com.brilaro.myrai_apppartner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsThePageWithTheBridge() {
        val activity = launchMainActivity()
        val webView = activity.webView()
        assertTrue(webView.parent === activity.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh))
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebAppInterface)
    }

    @Test
    fun openedFromALinkLoadsThatUrlOnlyOnThePartnerServer() {
        val activity = launchMainActivity(Intent().putExtra("Url", "https://api.example/#task/7"))
        assertEquals("https://api.example/#task/7", shadowOf(activity.webView()).lastLoadedUrl)
        // Rejected are another host, a URL whose part before '@' only looks like the partner host,
        // and plain http; for these nothing at all is loaded, not even the bundled page.
        for (url in listOf("https://other.example/#task/7", "https://api.example@other.example/", "http://api.example/")) {
            assertNull(shadowOf(launchMainActivity(Intent().putExtra("Url", url)).webView()).lastLoadedUrl)
        }
    }

    @Test
    fun pageGetsDeviceFacts() {
        val bridge = launchMainActivity().bridge()
        assertEquals(Build.VERSION.RELEASE, bridge.getOsName())
        assertEquals(TimeZone.getDefault().id, bridge.getTimeZone())
    }

    @Test
    fun checkInternetIsTrueWithMobileOrWifiConnected() {
        val activity = launchMainActivity()
        val connectivity = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Sets the connectivity state for one network type; connected and available follow the
        // same flag.
        fun network(type: Int, connected: Boolean) = connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            type, 0, connected, connected))
        network(ConnectivityManager.TYPE_MOBILE, true)
        network(ConnectivityManager.TYPE_WIFI, false)
        // Either mobile or wifi being connected is enough, and both disconnected gives false.
        assertTrue(activity.bridge().checkInternet())
        network(ConnectivityManager.TYPE_MOBILE, false)
        network(ConnectivityManager.TYPE_WIFI, true)
        assertTrue(activity.bridge().checkInternet())
        network(ConnectivityManager.TYPE_WIFI, false)
        assertFalse(activity.bridge().checkInternet())
        // A wifi-only device has no mobile network at all.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        network(ConnectivityManager.TYPE_WIFI, true)
        assertTrue(activity.bridge().checkInternet())
    }

    @Test
    fun aCancelledPermissionRequestIsTakenAsRefused() {
        val activity = launchMainActivity()
        var received: Array<Uri>? = null
        activity.fileInput(capture = false) { received = it }
        // Android cancels a request with no permissions and no results.
        for (request in listOf(13, 14, 11)) {
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request, Activity.RESULT_CANCELED, null)
        }
        assertNull(shadowOf(activity).nextStartedService)
        assertEquals(0, received!!.size)
    }

    @Test
    fun roundOfReadsBackInEveryLocale() {
        val locale = Locale.getDefault()
        try {
            // Under a comma-decimal locale, 1.231 still comes back as the number 1.24: rounded up
            // to the next hundredth, not to the nearest 1.23.
            Locale.setDefault(Locale.GERMANY)
            assertEquals(1.24, AppUtil.roundOf(1.231), 0.0)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun openLinkStartsAViewIntent() {
        val activity = launchMainActivity()
        activity.bridge().openLink("https://partner.example/help")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://partner.example/help"), started.data)
    }

    @Test
    fun pullToRefreshReloadsAndIsAllowedOnlyAtTheTop() {
        val activity = launchMainActivity()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
        // The refresh listener has no public getter, so it is read from the private field to
        // simulate a pull.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        refresh.isRefreshing = true
        // One pull reloads once and clears the spinner. Scrolling down disables the pull, and
        // reaching the top enables it again.
        listener.onRefresh()
        assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
        assertFalse(refresh.isRefreshing)
        activity.bridge().onPageScrollDown()
        assertFalse(refresh.isEnabled)
        activity.bridge().onPageTopReach()
        assertTrue(refresh.isEnabled)
    }

    @Test
    fun backGoesBackThroughHistoryElseFinishes() {
        val activity = launchMainActivity()
        // With history, back goes back a page. Without it, back finishes the activity.
        shadowOf(activity.webView()).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView()).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnTheDashboardClosesAfterRepeatedPresses() {
        // On the dashboard with history, the first two presses only go back, and the third
        // finishes instead of going back a third time.
        val activity = launchMainActivity(Intent().putExtra("Url", "https://api.example/#homedashboard"))
        shadowOf(activity.webView()).setCanGoBack(true)
        activity.onBackPressed()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertEquals(2, shadowOf(activity.webView()).goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
