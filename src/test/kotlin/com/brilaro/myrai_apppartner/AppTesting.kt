package com.brilaro.myrai_apppartner

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.brilaro.myrai_apppartner.activity.MainActivity
import com.brilaro.myrai_apppartner.retrofit.ApiClient
import com.brilaro.myrai_apppartner.util.AppExecutor
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.OutputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

val locationPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

/** MainActivity as Android launches it: created, started and resumed. */
fun launchMainActivity(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

fun MainActivity.webView(): WebView = findViewById(R.id.webview)

/** The object that the page reaches as "Android". */
fun MainActivity.bridge() = shadowOf(webView()).getJavascriptInterface("Android") as WebAppInterface

/** The page's file input, with or without capture, answered through callback. */
fun MainActivity.fileInput(capture: Boolean, callback: ValueCallback<Array<Uri>>) {
    val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }
    shadowOf(webView()).webChromeClient.onShowFileChooser(webView(), callback, params)
}

/** The user answers the activity's last permission dialog, delivered the way Android delivers it. */
fun Activity.answerPermissions(granted: Boolean) {
    val request = shadowOf(this).lastRequestedPermission
    if (granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
    }
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val data = Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
    shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
}

/** The device's GPS reports a fix, later than the last one by more than any update interval. */
fun deviceFix(latitude: Double, longitude: Double, altitude: Double) {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        this.altitude = altitude
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    val locationManager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(locationManager).simulateLocation(location)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The notification that post() shows; Android keeps no order among those already shown. */
fun notificationPostedBy(post: () -> Unit): Notification {
    val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    val before = notifications.allNotifications
    post()
    return notifications.allNotifications.first { it !in before }
}

/** Waits until the app's executor has handled all the work given to it so far. */
fun awaitExecutor() {
    val done = CountDownLatch(1)
    AppExecutor.instance.networkIO().execute { done.countDown() }
    check(done.await(10, TimeUnit.SECONDS)) { "the app's executor is stuck" }
}

/** Runs what the main thread has queued, then waits until the partner API calls have ended. */
fun awaitApiCalls() {
    shadowOf(Looper.getMainLooper()).idle()
    val dispatcher = (ApiClient.retrofit?.callFactory() as OkHttpClient? ?: return).dispatcher()
    val deadline = System.currentTimeMillis() + 10_000
    while (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0 && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
    }
}

/** Runs the main thread's work until done() holds, for at most ten seconds. */
fun idleMainUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A small picture, as a camera or gallery would give it. */
fun writeJpeg(out: OutputStream) =
    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out)
