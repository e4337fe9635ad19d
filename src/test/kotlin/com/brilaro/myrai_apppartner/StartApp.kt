/*
 * Runs the app as a script rather than as assertions. MainActivity is launched first, with a "Url"
 * extra when app.url is set. The app.steps property is then split into steps, and each step into
 * an action and its arguments, which run dispatches. After each step, any service the app asked
 * for is created and whatever opened is printed. State is shared across steps. screen holds the
 * current MainActivity controller, and a push or OneSignal step replaces it. forResult keeps the
 * last activity MainActivity started for a result, so that camera, pick and cancel can answer it.
 * pageAnswered lets pick wait for the page's callback. Order matters: camera, pick and cancel need
 * an earlier file step, or forResult is null and the !! throws.
 */
package com.brilaro.myrai_apppartner

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import com.brilaro.myrai_apppartner.activity.CameraActivity
import com.brilaro.myrai_apppartner.activity.MainActivity
import com.brilaro.myrai_apppartner.database.AppDatabase
import com.brilaro.myrai_apppartner.services.LocationService
import com.brilaro.myrai_apppartner.services.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.onesignal.NotificationOpenedReceiver
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app in its host, Robolectric, as Android launches it (MyApp, then MainActivity
 * created, started and resumed) and prints what the screen holds. Not part of the test run:
 *   mvn -q test -Dtest=StartApp [-Dapp.url=URL] [-Dapp.steps="STEP; STEP; ..."]
 * Each step is what a person, the page or the device does next (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null until show runs; run and noteWhatOpened dereference it with !!, so every step depends
     * on the launch in start.
     */
    private var screen: ActivityController<MainActivity>? = null
    /**
     * The Intent and request code of the last non-permission request, answered by the camera, pick
     * and cancel steps.
     */
    private var forResult: Pair<Intent, Int>? = null
    private var pageAnswered = false

    @Test
    fun start() {
        println("application ${app.javaClass.name} created, package ${app.packageName}")
        // Without app.url, MainActivity is built with no Intent of its own.
        show(System.getProperty("app.url")?.let { Intent().putExtra("Url", it) })
        // For "-Dapp.steps=file ; pick;" this gives the steps "file" and "pick"; blanks from extra
        // semicolons are dropped. Splitting on spaces and dropping empties turns "fix 1  2 3" into
        // action "fix" with arguments 1, 2, 3. words[0] always exists because each kept step is
        // non-empty.
        System.getProperty("app.steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("> $step")
            val words = step.split(" ").filter { it.isNotEmpty() }
            run(words[0], words.drop(1))
            startRequestedServices()
            noteWhatOpened()
        }
    }

    /** Launches MainActivity as Android does and prints what its screen holds. */
    private fun show(intent: Intent?) {
        // setup drives the activity through create, start, resume and visible, as a launch does.
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = screen!!.get()
        val webView = activity.webView()
        println("screen ${activity.javaClass.simpleName}: ${webView.parent.javaClass.simpleName} holding a ${webView.javaClass.simpleName}")
        println("page loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("bridge \"Android\": ${activity.bridge().javaClass.name}")
        noteWhatOpened()
    }

    /** Prints the permission request, screen or dialog that the last step opened. */
    private fun noteWhatOpened() {
        val main = screen!!.get()
        // Takes the next recorded start, so each request is printed once. A request code below
        // zero means the activity was started without asking for a result, so that start is
        // skipped.
        shadowOf(main).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }?.let {
            // Permission prompts arrive as this action and are only printed, not kept in
            // forResult, so a later cancel answers the earlier request.
            if (it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                println("asks for ${shadowOf(main).lastRequestedPermission.requestedPermissions.toList()}")
            } else {
                forResult = it.intent to it.requestCode
                println("opens ${it.intent.component?.shortClassName ?: it.intent.action}")
            }
        }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let {
            println("dialog \"${shadowOf(it).title}\": ${it.getButton(AlertDialog.BUTTON_POSITIVE).text} / ${it.getButton(AlertDialog.BUTTON_NEGATIVE).text}")
            // Reset, or the same dialog would be printed again after the next step.
            ShadowAlertDialog.reset()
        }
    }

    private fun run(action: String, args: List<String>) {
        val main = screen!!.get()
        when (action) {
            // The permission dialog covers the screen: it is paused until the user answers.
            "allow", "deny" -> {
                screen!!.pause()
                main.answerPermissions(granted = action == "allow")
                screen!!.resume()
            }
            "call" -> {
                // The method is matched by name among @JavascriptInterface methods; single()
                // throws when none or several overloads match. The remaining words are passed as
                // Strings, so "call getPlayerId" works, but a method with non-String parameters
                // fails in invoke.
                val method = WebAppInterface::class.java.methods
                    .single { it.name == args[0] && it.isAnnotationPresent(JavascriptInterface::class.java) }
                val result = method.invoke(main.bridge(), *args.drop(1).toTypedArray())
                awaitApiCalls()
                // Void.TYPE is the class of a void return, so methods that return nothing print
                // nothing.
                if (method.returnType != Void.TYPE) println("Android.${args[0]}() = $result")
            }
            "fix" -> {
                // Three numeric arguments are needed; a missing one throws
                // IndexOutOfBoundsException and a non-number throws NumberFormatException.
                deviceFix(args[0].toDouble(), args[1].toDouble(), args[2].toDouble())
                awaitExecutor()
            }
            "points" -> println("stored points of ${args[0]}: ${AppDatabase.getDatabase(app).locationDao().getLocationData(args[0])}")
            "file" -> fileInput(main, capture = args.firstOrNull() == "capture")
            "camera" -> takePhoto(main)
            "pick" -> pickImage(main)
            "cancel" -> shadowOf(main).receiveResult(forResult!!.first, Activity.RESULT_CANCELED, null)
            "push" -> firebasePush(args[0])
            "opened" -> oneSignalOpened(args[0])
            // OneSignal's own step when its server registers the device, which can't be had here.
            "registered" -> OneSignal::class.java.getDeclaredMethod("updateUserIdDependents", String::class.java)
                .apply { isAccessible = true }.invoke(null, args[0])
            "back" -> main.onBackPressed().also { println("finishing: ${main.isFinishing}") }
            else -> println("unknown step $action")
        }
        // Runs what the step posted to the main thread before services are started and the screen
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** As Android does, creates the service that the app started. */
    private fun startRequestedServices() {
        // Takes one started service per step; only LocationService is created, with start flags 0
        // and start id 1, and any other service is dropped.
        val intent = shadowOf(app).nextStartedService ?: return
        if (intent.component?.className == LocationService::class.java.name) {
            val service = Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1).get()
            // Prints null when the service has posted no foreground notification.
            println("LocationService running: ${shadowOf(service).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE)}")
        }
    }

    private fun fileInput(main: MainActivity, capture: Boolean) {
        // Cleared first so that a later pick waits for this request's answer and not an earlier
        // one.
        pageAnswered = false
        main.fileInput(capture) {
            pageAnswered = true
            println("page callback: ${it?.toList()}")
        }
    }

    private fun takePhoto(main: MainActivity) {
        // Plays the device camera: the remembered Intent must be CameraActivity's, from an earlier
        // "file capture" step. A JPEG is written to the EXTRA_OUTPUT uri that CameraActivity hands
        // the camera, the camera answers OK, and CameraActivity's own result is relayed to
        // MainActivity.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, forResult!!.first).setup().get()
        val deviceCamera = shadowOf(camera).nextStartedActivityForResult
        val output = deviceCamera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use { writeJpeg(it) }
        shadowOf(camera).receiveResult(deviceCamera.intent, Activity.RESULT_OK, null)
        shadowOf(main).receiveResult(forResult!!.first, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
    }

    private fun pickImage(main: MainActivity) {
        // A real JPEG in the cache folder, returned as the chooser's data. The step does not end
        // until pageAnswered is set by the page callback.
        val picked = File(app.cacheDir, "picked.jpg").apply { outputStream().use { writeJpeg(it) } }
        shadowOf(main).receiveResult(forResult!!.first, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idleMainUntil { pageAnswered }
    }

    /** The "custom" field of a push that opens url in the app. */
    private fun custom(url: String) = JSONObject().put("a", JSONObject().put("hybrid_redirect_url", url)).toString()

    private fun firebasePush(url: String) {
        val data = Bundle().apply {
            putString("title", "Task update")
            putString("alert", "Open $url")
            putString("custom", custom(url))
        }
        // The push's own notification, not the tracking service's.
        val notification = notificationPostedBy {
            // A fresh service for each push step.
            Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))
        }
        println("notification: ${notification.extras.getString(Notification.EXTRA_TITLE)} / ${notification.extras.getString(Notification.EXTRA_TEXT)}")
        println("tapped:")
        // The tap relaunches MainActivity through show, and screen then holds the new activity.
        show(shadowOf(notification.contentIntent).savedIntents.last())
    }

    private fun oneSignalOpened(url: String) {
        val payload = JSONObject().put("title", "Task update").put("alert", "Open $url")
            .put("custom", custom(url))
        val opened = Intent(app, NotificationOpenedReceiver::class.java)
            .putExtra("onesignalData", payload.toString()).putExtra("androidNotificationId", 1)
        Robolectric.buildActivity(NotificationOpenedReceiver::class.java, opened).setup()
        shadowOf(Looper.getMainLooper()).idle()
        println("opened through OneSignal:")
        // If nothing was started, show gets null and MainActivity launches with no Intent of its
        // own.
        show(shadowOf(app).nextStartedActivity)
    }
}
