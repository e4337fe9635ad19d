/*
 * Robolectric tests that carry a push from arrival to the page MainActivity loads. For a Firebase
 * push, a Bundle goes into MyFirebaseMessagingService as a RemoteMessage. The notification it
 * posts is read back from the shadow NotificationManager, and the Intent behind its content
 * PendingIntent launches MainActivity. The test then compares the URL the WebView last loaded. For
 * a OneSignal open, NotificationOpenedReceiver is started with an onesignalData payload, and the
 * activity it starts is checked the same way. The last test triggers OneSignal's device
 * registration by reflection and watches the page bridge's player id change.
 */
package com.brilaro.myrai_apppartner

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.brilaro.myrai_apppartner.activity.MainActivity
import com.brilaro.myrai_apppartner.services.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.onesignal.NotificationOpenedReceiver
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val link = "https://api.example/#task/9"
    /**
     * The "custom" field as a JSON string: "i" holds an id and "a" an object whose
     * hybrid_redirect_url is the link the tap must open.
     */
    private fun custom(link: String) = JSONObject().put("i", "5c1e8a4e-0000-4000-8000-000000000009")
        .put("a", JSONObject().put("hybrid_redirect_url", link)).toString()
    private val custom = custom(link)

    /**
     * Title and alert become the notification's title and text, as the first test asserts; a null
     * custom leaves the field out, which is one of the no-link cases.
     */
    private fun pushData(custom: String?) = Bundle().apply {
        putString("title", "Task update")
        putString("alert", "Task 9 is assigned to you")
        custom?.let { putString("custom", it) }
    }

    /**
     * Every notification this test's app has posted, so single() also asserts that exactly one was
     * posted.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun aFirebasePushOpensItsLinkInTheApp() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(pushData(custom)))
        val notification = notifications().single()
        assertEquals("Task update", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Task 9 is assigned to you", notification.extras.getString(Notification.EXTRA_TEXT))
        // The saved Intent of the PendingIntent shadow is the one the tap delivers; last() takes
        // the newest.
        val tap = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(link, shadowOf(launchMainActivity(tap).webView()).lastLoadedUrl)
    }

    @Test
    fun aFirebasePushWithoutALinkOpensTheStartPage() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // Two no-link shapes: no custom field at all, and "a" given as a string instead of an
        // object; both must fall back to the bundled start page.
        for (custom in listOf(null, "{\"a\":\"no link\"}")) {
            val notification = notificationPostedBy { service.onMessageReceived(RemoteMessage(pushData(custom))) }
            val tap = shadowOf(notification.contentIntent).savedIntents.last()
            assertEquals("file:///android_asset/www/index.html", shadowOf(launchMainActivity(tap).webView()).lastLoadedUrl)
        }
    }

    @Test
    fun eachFirebasePushKeepsItsOwnLink() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(pushData(custom)))
        // Notifications are numbered by the second they come in.
        val second = AppUtil.getCurrentDateTime(AppUtil.dateFormat2)
        // Polls every 20 ms until the time under dateFormat2 changes, so the second push lands in
        // a later second, gets a different number and cannot share the first one's.
        while (AppUtil.getCurrentDateTime(AppUtil.dateFormat2) == second) Thread.sleep(20)
        service.onMessageReceived(RemoteMessage(pushData(custom("https://api.example/#task/10"))))
        // A set comparison because the order of notifications is not asserted; each tap Intent
        // must carry its own "Url" extra.
        assertEquals(setOf(link, "https://api.example/#task/10"),
            notifications().map { shadowOf(it.contentIntent).savedIntents.last().getStringExtra("Url") }.toSet())
    }

    private fun openOneSignalNotification(custom: String): Intent {
        // The same title and alert as pushData, with custom put in as a string field, as in the
        // Firebase data.
        val payload = pushData(null).let { JSONObject().put("title", it.getString("title")).put("alert", it.getString("alert")) }
            .put("custom", custom)
        val opened = Intent(app, NotificationOpenedReceiver::class.java)
            .putExtra("onesignalData", payload.toString())
            .putExtra("androidNotificationId", 9)
        Robolectric.buildActivity(NotificationOpenedReceiver::class.java, opened).setup()
        // Runs work posted to the main looper during the open before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun anOpenedOneSignalNotificationOpensItsLinkInTheApp() {
        val started = openOneSignalNotification(custom)
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The whole flags value is compared, so these four flags must be set and no others.
        assertEquals(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            started.flags
        )
        assertEquals(link, shadowOf(launchMainActivity(started).webView()).lastLoadedUrl)
        // A custom with only an id and no "a" must start at the bundled index page.
        val withoutLink = openOneSignalNotification(JSONObject().put("i", "5c1e8a4e-0000-4000-8000-000000000010").toString())
        assertEquals("file:///android_asset/www/index.html", shadowOf(launchMainActivity(withoutLink).webView()).lastLoadedUrl)
    }

    @Test
    fun thePageGetsThePlayerIdOnceOneSignalHasOne() {
        val page = launchMainActivity().bridge()
        assertEquals("", page.getPlayerId())
        // OneSignal's own step when its server registers the device, which can't be had here.
        OneSignal::class.java.getDeclaredMethod("updateUserIdDependents", String::class.java)
            .apply { isAccessible = true }.invoke(null, "player-77")
        // Lets any update posted to the main thread reach the bridge before it is read again.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("player-77", page.getPlayerId())
    }
}
