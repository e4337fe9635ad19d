/*
 * Robolectric tests of the page's file input in MainActivity. Each test calls fileInput with a
 * callback that stores what the page receives, answers the activity MainActivity started for a
 * result, then checks received. With capture, CameraActivity starts the device camera with an
 * EXTRA_OUTPUT uri; the test writes bytes there and relays CameraActivity's result back. Without
 * capture, a chooser starts; a picked image comes back compressed, while a missing file or a
 * cancel gives an empty array. Without storage and camera permissions a request comes first:
 * refusing gives an empty array and a dialog leading to the app's settings, and accepting goes on
 * to the chooser.
 */
package com.brilaro.myrai_apppartner

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.ValueCallback
import androidx.core.content.FileProvider
import com.brilaro.myrai_apppartner.activity.CameraActivity
import com.brilaro.myrai_apppartner.util.PickImageHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null means the callback never ran and an empty array means it ran with nothing, which is why
     * tests read it with !!.
     */
    private var received: Array<Uri>? = null
    private val pageCallback = ValueCallback<Array<Uri>> { received = it }

    @Before
    fun grantLocation() {
        // FileProvider keeps its roots in a static cache, which outlives each test's app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Location is granted in every test, but storage and camera only where
        // grantStorageAndCamera is called; the two permission tests rely on that to get the
        // prompt.
        shadowOf(app).grantPermissions(*locationPermissions)
    }

    private fun grantStorageAndCamera() =
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

    @Test
    fun takeAPhotoWithTheCameraScreen() {
        grantStorageAndCamera()
        val main = launchMainActivity()
        main.fileInput(capture = true, pageCallback)
        val forCamera = shadowOf(main).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, forCamera.intent.component!!.className)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, forCamera.intent).setup().get()
        val deviceCamera = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, deviceCamera.intent.action)
        val output = deviceCamera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Three bytes stand for the photo. The later length check of 3 shows the page got the very
        // file the camera wrote, unchanged.
        app.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        shadowOf(camera).receiveResult(deviceCamera.intent, Activity.RESULT_OK, null)
        // CameraActivity finishes once the camera answers OK, and its resultCode and resultIntent
        // are what MainActivity receives.
        assertTrue(camera.isFinishing)
        shadowOf(main).receiveResult(forCamera.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        val photo = File(received!!.single().path!!)
        assertEquals(3L, photo.length())
    }

    @Test
    fun pickAnImageIsCompressedForThePage() {
        grantStorageAndCamera()
        val main = launchMainActivity()
        main.fileInput(capture = false, pageCallback)
        val chooser = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        assertEquals(PickImageHelper.REQUEST_TAKE_GALLERY_IMAGE, chooser.requestCode)
        val picked = File(app.cacheDir, "picked.jpg")
        // A decodable image, unlike the camera test's three bytes, since this path compresses it.
        picked.outputStream().use { writeJpeg(it) }
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The page is answered only after main-looper work runs, so the test idles until the
        // callback has fired.
        idleMainUntil { received != null }
        val compressed = File(received!!.single().path!!)
        // The compressed copy, not the picked file, is what the page receives.
        assertEquals(AppUtil.destinationCompressImageFilePath, compressed.parentFile)
        assertTrue(compressed.exists())
    }

    @Test
    fun aPickWithoutAFileBehindItHandsThePageNothing() {
        grantStorageAndCamera()
        val main = launchMainActivity()
        main.fileInput(capture = false, pageCallback)
        val chooser = shadowOf(main).nextStartedActivityForResult
        // A file uri to a file that was never written: the page gets an empty array right away,
        // with no idling.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.jpg"))))
        assertEquals(0, received!!.size)
    }

    @Test
    fun cancellingThePickerHandsThePageNothing() {
        grantStorageAndCamera()
        val main = launchMainActivity()
        main.fileInput(capture = false, pageCallback)
        // A cancel with no data also empties the page's answer.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(0, received!!.size)
    }

    @Test
    fun refusedPermissionsOfferTheSettings() {
        val main = launchMainActivity()
        main.fileInput(capture = false, pageCallback)
        // Both permissions are requested together, in this order.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
            shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        main.answerPermissions(granted = false)
        // The page is answered with an empty array before the dialog, so its callback is not left
        // pending.
        assertEquals(0, received!!.size)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Permission Required", shadowOf(dialog).title)
        assertEquals("Deny", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // The positive button opens this app's details in the system settings, identified by a
        // package: uri.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:" + app.packageName), settings.data)
    }

    @Test
    fun grantedPermissionsGoOnToThePicker() {
        val main = launchMainActivity()
        main.fileInput(capture = false, pageCallback)
        // Once both are granted the chooser starts directly, with no dialog.
        main.answerPermissions(granted = true)
        assertEquals(PickImageHelper.REQUEST_TAKE_GALLERY_IMAGE, shadowOf(main).nextStartedActivityForResult.requestCode)
    }
}
