/*
 * Hosts the app's web content in a WebView, loading either a URL from a notification extra or the
 * bundled asset start page, and exposes the WebAppInterface bridge to it as "Android". The page's
 * file inputs reach onShowFileChooser, which stores the callback in mUploadMessage and launches
 * CameraActivity or a PickImageHelper chooser, after asking for storage and camera permission if
 * needed. onActivityResult, onCompressImage and the permission-denial path answer that callback
 * and then null it, so a stored callback is answered at most once. Location is read through
 * EasyWayLocation once permission is granted, and each fix is written to Prefs. The activity
 * registers itself with MyApp as the current activity in onCreate and onResume, and removes itself
 * in onPause and onDestroy.
 */
package com.brilaro.myrai_apppartner.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.easywaylocation.EasyWayLocation
import com.example.easywaylocation.Listener
import com.onesignal.OSDeviceState
import com.onesignal.OneSignal
import com.pixplicity.easyprefs.library.Prefs
import com.brilaro.myrai_apppartner.AppUtil
import com.brilaro.myrai_apppartner.ConstantVar
import com.brilaro.myrai_apppartner.MyApp
import com.brilaro.myrai_apppartner.R
import com.brilaro.myrai_apppartner.WebAppInterface
import com.brilaro.myrai_apppartner.retrofit.Url
import com.brilaro.myrai_apppartner.services.LocationService
import com.brilaro.myrai_apppartner.util.PickImageHelper

import id.zelory.compressor.Compressor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

class MainActivity : AppCompatActivity() {
    /**
     * Created only after location permission is confirmed, in onCreate, the CAMERA_REQUEST result
     * or the REQUEST_PERMISSION_LOCATION result. While it is null, the calls in onResume, onPause
     * and onDestroy do nothing.
     */
    var easyWayLocation: EasyWayLocation? = null
    private val TAG = "MainActivityLog"
    private var webView: WebView? = null
    private var mMyApp: MyApp? = null
    /**
     * Shared by the combined storage-and-camera request and by the single storage and camera
     * requests. onRequestPermissionsResult uses it to reopen the camera or the picker.
     */
    private val REQUEST_PERMISSION_STORAGE = 11
    private val REQUEST_PERMISSION_LOCATION = 13
    /**
     * Separates location requests made for the web page, whose grant starts LocationService, from
     * the onCreate request, whose grant creates easyWayLocation.
     */
    private val REQUEST_PERMISSION_LOCATION_FOR_WEBAPP = 14
    private val INPUT_FILE_REQUEST_CODE = 12
    /**
     * Used for CameraActivity launches and for startCameraScreen. Its result branch reads the
     * image path from a "data" string extra.
     */
    private val CAMERA_REQUEST = 1888
    private var swipeToRefresh: SwipeRefreshLayout? = null
    /**
     * Set from FileChooserParams.isCaptureEnabled each time the page opens a chooser. It is read
     * with !! in onRequestPermissionsResult, so it must be set before a storage permission result
     * arrives.
     */
    var onlyCamera: Boolean? = null
    /**
     * Counts consecutive back presses made from the "homedashboard" or "login" hash routes. See
     * onBackPressed for how it ends the activity.
     */
    private var backAttempt = 0
    var PICK_IMAGE_AND_FILE_REQUEST = 298
    /**
     * The pending WebView file-chooser callback. Each path that answers it also sets it to null,
     * so a later result cannot answer the same request again.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Read only by the INPUT_FILE_REQUEST_CODE branch, which strips a "file:" prefix to measure
     * the file and resets this to null when no intent data came back.
     */
    private var mCameraPhotoPath: String? = null
    /**
     * Byte length of the file at mCameraPhotoPath. File.length() returns 0 for a missing file, so
     * 0 means "no camera photo" and the picker's data is used instead.
     */
    private var size: Long = 0

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The cast throws ClassCastException unless the application class is MyApp.
        mMyApp = applicationContext as MyApp
        /**OneSignal User Id  */
        val oneSignalIds: OSDeviceState? = OneSignal.getDeviceState()
        // Because the device state is nullable, nothing is logged when no state is available.
        val userId = oneSignalIds?.userId
        userId?.let { userIdP -> Log.e("ONE_SIGNAL_TOKEN", userIdP) }

        // Lets other code reach this activity through MyApp. clearReferences undoes this.
        mMyApp?.setCurrentActivity(this)
        /**Location Permission Checking */
        val locationPermissionGranted: Boolean = isLocationPermissionGranted(".FromMain")
        // When permission is missing, isLocationPermissionGranted has already sent the request,
        // and the REQUEST_PERMISSION_LOCATION result creates easyWayLocation instead.
        if (locationPermissionGranted) {
            // On each non-null fix, the listener stores latitude, altitude and longitude as
            // doubles in Prefs. A null location is ignored.
            easyWayLocation = EasyWayLocation(this, false, false, object : Listener {
                override fun locationOn() {}
                override fun currentLocation(location: Location?) {
                    location?.let { locationP ->
                        Prefs.putDouble(ConstantVar.key_pref_latitude, locationP.latitude)
                        Prefs.putDouble(ConstantVar.key_pref_altitude, locationP.altitude)
                        Prefs.putDouble(ConstantVar.key_pref_longitude, locationP.longitude)
                    }
                }

                override fun locationCancelled() {}
            })
        }

        /**Swipe To Refresh For WebView*/
        swipeToRefresh = findViewById(R.id.swipe_to_refresh)

        webView = findViewById(R.id.webview)
        webView?.run {
            // Setting any WebViewClient keeps link navigation inside this WebView instead of
            // handing it to an external browser.
            webViewClient = object : WebViewClient() {}
            // Handles the page's file inputs through onShowFileChooser.
            webChromeClient = PQChromeClient()
        }
        webView?.settings?.apply {
            allowUniversalAccessFromFileURLs = true
            javaScriptEnabled = true
            this.javaScriptCanOpenWindowsAutomatically = true
            this.databaseEnabled = true
            this.domStorageEnabled = true
            this.builtInZoomControls = true
            this.domStorageEnabled = true
        }
        /**JavaScript bridge exposed to the page as "Android"*/
        webView?.addJavascriptInterface(WebAppInterface(this@MainActivity), "Android")

        /**Load the URL from a notification, otherwise the bundled start page. The page gets the
         * bridge, so only a URL on the partner server's origin (Url.baseUrl) is loaded.*/
        if (intent.hasExtra("Url")) {
            // getStringExtra can return null, and toString turns that into the text "null". That
            // text has no scheme or authority, so it fails the origin check below.
            val url: String =
                intent.getStringExtra("Url").toString()
            val partner = Uri.parse(Url.baseUrl)
            if (url.isNotEmpty() && Uri.parse(url).let { it.scheme == partner.scheme && it.authority == partner.authority }) {
                Log.e("LoadUrlFrom", "Notification Click $url")
                webView?.loadUrl(url)
            }
        } else {
            Log.e("LoadUrlFrom", "DefaultUrl")
            webView?.loadUrl("file:///android_asset/www/index.html")
        }

        /**Pull To Refresh */
        swipeToRefresh?.setOnRefreshListener {
            // The spinner is cleared at once, without waiting for the reload to finish.
            swipeToRefresh?.isRefreshing = false
            webView?.reload()
        }
    }


    /**On Page Top Reach Enabling Refresh*/
    fun onPageTopReach() {
        // runOnUiThread posts the change to the main thread, so this can be called from threads
        // other than the UI thread.
        runOnUiThread { swipeToRefresh?.isEnabled = true }
    }

    /**On Page Down Preventing Refresh*/
    fun onPageScrollDown() {
        runOnUiThread { swipeToRefresh?.isEnabled = false }
    }

    /**
     * Opens the system camera under CAMERA_REQUEST. That result branch expects the image path in a
     * "data" string extra.
     */
    private fun startCameraScreen() {
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST)
    }

    /**
     * Accepts any MIME type through a chooser. The result comes back under
     * PICK_IMAGE_AND_FILE_REQUEST, and its single URI is read from data.data.
     */
    private fun pickPhotoAndFile() {
        val intentFile = Intent()
        intentFile.type = "*/*"
        intentFile.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(intentFile, "Select Photo or File"),
            PICK_IMAGE_AND_FILE_REQUEST
        )
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Locale.ENGLISH keeps the timestamp digits ASCII, whatever the device locale.
        val timeStamp =
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // createTempFile inserts random characters between the prefix and the suffix, giving names
        // such as JPEG_<yyyyMMdd_HHmmss>_<random>.jpg, so two calls in the same second do not
        // collide.
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )
    }

    fun isPermissionGranted(permission: String): Boolean {
        // Before API 23, permissions are granted at install time, so this returns true there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    /**
     * The result arrives in onRequestPermissionsResult under REQUEST_PERMISSION_STORAGE. That
     * handler needs both grants, then opens CameraActivity or the picker according to onlyCamera.
     */
    fun requestStorageAndCameraPermission() {
        ActivityCompat.requestPermissions(
            this@MainActivity,
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            ),
            REQUEST_PERMISSION_STORAGE
        )
    }

    /**
     * Returns false as soon as it sends the request, so callers must wait for
     * onRequestPermissionsResult rather than retry right away.
     */
    fun isStoragePermissionGranted(): Boolean {
        return if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            ActivityCompat.requestPermissions(
                this@MainActivity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_PERMISSION_STORAGE
            )
            false
        }
    }

    /**
     * Uses the same request code as the storage request, so its result lands in the
     * REQUEST_PERMISSION_STORAGE branch.
     */
    fun isCameraPermissionGranted(): Boolean {
        return if (checkSelfPermission(Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            ActivityCompat.requestPermissions(
                this@MainActivity,
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_PERMISSION_STORAGE
            )
            false
        }
    }

    fun isLocationPermissionGranted(whereFrom: String): Boolean {
        // This counts as missing only when coarse is denied and either fine or background is
        // denied. For example, coarse granted returns true even if fine and background are denied,
        // and coarse denied with fine and background granted also returns true.
        return if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
        ) {
            // whereFrom chooses the request code and so the follow-up action. Any other value
            // sends no request but still returns false.
            if (whereFrom.equals(".FromMain")) {
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ),
                    REQUEST_PERMISSION_LOCATION
                )
            } else if (whereFrom.equals(".FromWebAppInterface")) {
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ),
                    REQUEST_PERMISSION_LOCATION_FOR_WEBAPP
                )
            }
            false
        } else true
    }

    /**
     * Only logs. No navigation is done here.
     */
    fun openNotificationCode() {
        Log.e("UrlFrom", "Notification Click")
    }

    override fun onBackPressed() {
        // Splits the URL at "#" so that urlParts[1] is the hash route. dropLastWhile removes
        // trailing empty pieces, so "page#" gives one part and is treated as having no route.
        val urlParts: Array<String>? = webView?.url?.split("#".toRegex())?.dropLastWhile { it.isEmpty() }
            ?.toTypedArray()
        // Example trace, staying on #homedashboard with history: press 1 (counter 0) goes back and
        // sets it to 1, press 2 (counter 1) goes back and sets it to 2, press 3 (2 > 1) finishes.
        // Any other route resets the counter to 0, and a URL without a hash leaves it unchanged.
        if (backAttempt <= 1) {
            if (webView != null) {
                if (webView!!.canGoBack()) {
                    if (urlParts != null && urlParts.size > 1) {
                        if (urlParts[1] == "homedashboard" || urlParts[1] == "login") {
                            backAttempt++
                        } else {
                            backAttempt = 0
                        }
                    }
                    webView!!.goBack()
                    return
                }
            }
        }
        // Reached when the counter is above 1, when there is no WebView, or when there is no
        // history. The counter is reset before finishing.
        backAttempt = 0
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A gallery or chooser result is turned into a file path and compressed, and
        // onCompressImage then answers the page. A cancel or a missing file answers with an empty
        // array.
        if (requestCode == PickImageHelper.REQUEST_TAKE_GALLERY_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                val imageUri: Uri = PickImageHelper.getPickImageResultUri(this, data)
                val realPath = PickImageHelper.getRealPath(this, imageUri)
                val imageFile = File(realPath)
                if (imageFile.exists()) {
                    getCompressFile(imageFile)
                } else {
                    mUploadMessage?.onReceiveValue(arrayOf())
                    mUploadMessage = null
                }
            } else {
                mUploadMessage?.onReceiveValue(arrayOf())
                mUploadMessage = null
            }
        }
        // Results under code 5 go to EasyWayLocation, and processing stops here.
        if (requestCode == 5) {
            easyWayLocation?.onActivityResult(resultCode)
            return
        }
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            // The captured image's path arrives as a "data" string extra.
            val path: String = data?.getStringExtra("data")!!
            /**Location Permission Checking */
            val locationPermissionGranted: Boolean = isLocationPermissionGranted(".FromMain")
            if (locationPermissionGranted) {
                easyWayLocation = EasyWayLocation(this, false, false, object : Listener {
                    override fun locationOn() {}
                    override fun currentLocation(location: Location?) {
                        location?.let { locationP ->
                            Prefs.putDouble(ConstantVar.key_pref_latitude, locationP.latitude)
                            Prefs.putDouble(ConstantVar.key_pref_altitude, locationP.altitude)
                            Prefs.putDouble(ConstantVar.key_pref_longitude, locationP.longitude)
                        }
                    }

                    override fun locationCancelled() {}
                })
            }
            val file = File(path)
            // The page receives the photo only when the file exists and a callback is still
            // pending.
            if (file.exists()) mUploadMessage?.let { callback ->
                if (mUploadMessage != null) {
                    val mResults = arrayOf(Uri.fromFile(file))
                    mUploadMessage!!.onReceiveValue(mResults)
                    mUploadMessage = null
                }
            }
        } else if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_CANCELED) {
            if (mUploadMessage != null) {
                mUploadMessage!!.onReceiveValue(arrayOf())
                mUploadMessage = null
            }
        }

        // For file or photo taken
        if (requestCode == PICK_IMAGE_AND_FILE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            val mResult = data.data
            when {
                mUploadMessage != null -> {
                    val arPath = arrayOf(mResult)
                    mUploadMessage!!.onReceiveValue(arPath)
                    mUploadMessage = null
                }
                else -> {
                    mUploadMessage?.onReceiveValue(arrayOf())
                    mUploadMessage = null
                }
            }
        } else if (requestCode == PICK_IMAGE_AND_FILE_REQUEST && resultCode == Activity.RESULT_CANCELED) {
            mUploadMessage!!.onReceiveValue(arrayOf())
            mUploadMessage = null
        } else if (requestCode == INPUT_FILE_REQUEST_CODE && mUploadMessage != null) {
            var results: Array<Uri>? = null
            try {
                // Turns "file:/dir/x.jpg" into "/dir/x.jpg" so that File can measure it. A null
                // path becomes "", and its length is 0.
                val path = mCameraPhotoPath?.replace("file:", "") ?: ""
                size = File(path).length()
            } catch (e: Exception) {
                Log.e("Error!", "Error while opening image file" + e.localizedMessage)
            }

            // Check that the response is a good one
            if (data != null && mCameraPhotoPath != null) {
                var clipData: ClipData? = null
                try {
                    clipData = data.clipData
                } catch (e: Exception) {
                    Log.e("Error!", e.localizedMessage)
                }
                val numSelectedFiles = when {
                    clipData == null && data.dataString != null -> {
                        data.dataString!!.length
                    }
                    clipData != null -> {
                        clipData.itemCount
                    }
                    else -> {
                        0
                    }
                }
                // Starts as [Uri.EMPTY]. A non-OK result therefore still passes the check below
                // and delivers Uri.EMPTY rather than an empty array.
                results = arrayOf(Uri.EMPTY)
                if (resultCode == Activity.RESULT_OK) {
                    if (size != 0L) {
                        mCameraPhotoPath?.let { cameraPhotoPath ->
                            results = arrayOf(Uri.parse(cameraPhotoPath))
                        }
                    } else if (data.clipData == null) {
                        results = arrayOf(Uri.parse(data.dataString))
                    } else {
                        clipData?.let { clipDataP ->
                            for (i in 0 until numSelectedFiles) {
                                results!![i] = clipDataP.getItemAt(i).uri
                            }
                        }
                    }
                }
                // Both branches answer the callback and null it, so the page always gets exactly
                // one reply from this path.
                if (results != null && results!!.isNotEmpty() && results!![0] != null) {
                    mUploadMessage?.onReceiveValue(results)
                    results = null
                    mUploadMessage = null
                } else {
                    results = arrayOf()
                    mUploadMessage?.onReceiveValue(results)
                    results = null
                    mUploadMessage = null
                }
            } else {
                if (resultCode == Activity.RESULT_OK) {
                    if (size != 0L) {
                        mCameraPhotoPath?.let { cameraPhotoPath ->
                            results = arrayOf(Uri.parse(cameraPhotoPath))
                            mUploadMessage?.onReceiveValue(results!!)
                            mUploadMessage = null
                        } ?: run {
                            results = arrayOf()
                            mUploadMessage?.onReceiveValue(results!!)
                            mUploadMessage = null
                        }
                    } else {
                        results = arrayOf()
                        mUploadMessage?.onReceiveValue(results!!)
                        mUploadMessage = null
                    }
                } else {
                    results = arrayOf()
                    mUploadMessage?.onReceiveValue(results!!)
                    mUploadMessage = null
                }
                // Cleared only here, in the no-data branch.
                mCameraPhotoPath = null
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Writes a JPEG at quality 50 into the hidden ".saved_images" folder under the app-specific
     * external files directory, using a name from Image-0.jpg to Image-9999.jpg. An existing file
     * with the same name is replaced. The File is returned whether or not the write succeeded.
     */
    private fun saveImage(finalBitmap: Bitmap): File {
        val myDir =
            File(this.getExternalFilesDir(null)!!.absolutePath + "/.saved_images")
        myDir.mkdirs()
        val fileName = "Image-" + Random().nextInt(10000) + ".jpg"
        val file = File(myDir, fileName)
        if (file.exists()) file.delete()
        try {
            val out = FileOutputStream(file)
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 50, out)
            out.flush()
            out.close()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return file
    }

    /**
     * Compresses to quality 85 into AppUtil's destination folder on the io scheduler and delivers
     * the result on the main thread. cropFile starts as the original file, so the error and
     * exception paths hand the uncompressed original to onCompressImage.
     */
    private fun getCompressFile(file: File) {
        val compressor = Compressor(this)
        var cropFile: File = file
        try {
            compressor.setQuality(85)
                .setDestinationDirectoryPath(AppUtil.destinationCompressImageFilePath.toString())
                .compressToFileAsFlowable(file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ compressedFile: File? ->
                    compressedFile?.let {
                        //update the cropped file with compressed
                        cropFile = compressedFile
                        Log.d(TAG, "Success, onCompress File=" + cropFile.path)
                        onCompressImage(cropFile)
                    }
                }
                ) { throwable: Throwable? ->
                    Log.d(TAG, "Error, onCompress File=" + throwable?.message)
                    onCompressImage(cropFile)
                }
        } catch (io: IOException) {
            Log.d(TAG, "IOException, onCompress File=" + io.message)
            onCompressImage(cropFile)

        } catch (ex: Exception) {
            Log.d(TAG, "IOException, onCompress File=" + ex.message)
            onCompressImage(cropFile)
        }

    }

    private fun onCompressImage(cropFile: File) {
        if (mUploadMessage != null) {
            // Get single image uri
            val mResult = Uri.fromFile(cropFile)
            val arPath = arrayOf(mResult)
            mUploadMessage!!.onReceiveValue(arPath)
            mUploadMessage = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // Reads grantResults in the order coarse, fine, background. It proceeds if coarse is
            // granted or if both fine and background are granted. For example, [denied, granted,
            // granted] proceeds and [denied, granted, denied] does not.
            if (grantResults.isNotEmpty() && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
                easyWayLocation = EasyWayLocation(this, false, false, object : Listener {
                    override fun locationOn() {}
                    override fun currentLocation(location: Location?) {
                        location?.let { locationP ->
                            Prefs.putDouble(ConstantVar.key_pref_latitude, locationP.latitude)
                            Prefs.putDouble(ConstantVar.key_pref_altitude, locationP.altitude)
                            Prefs.putDouble(ConstantVar.key_pref_longitude, locationP.longitude)
                        }
                    }

                    override fun locationCancelled() {}
                })
            }

        } else if (requestCode == REQUEST_PERMISSION_LOCATION_FOR_WEBAPP) {
            if (grantResults.isNotEmpty() && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
                // The AppUtil.isServiceRunning flag prevents a second start of LocationService.
                if (AppUtil.isServiceRunning) Log.e(
                    "ServiceStatus",
                    "Service Is Already Running"
                ) else {
                    startService(
                        Intent(
                            this@MainActivity,
                            LocationService::class.java
                        )
                    )
                    Log.e("ServiceStatus", "Service Is Started")
                }
            }
        } else if (requestCode == REQUEST_PERMISSION_STORAGE) {
            // Requires the first two grants, storage and camera in the combined request. It then
            // launches the same camera or picker intents as onShowFileChooser.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                val fileName = System.currentTimeMillis().toString()
                when {
                    onlyCamera!! -> {
                        startActivityForResult(
                            Intent(
                                this@MainActivity,
                                CameraActivity::class.java
                            ), CAMERA_REQUEST
                        )
                    }
                    else -> {
                        startActivityForResult(
                            PickImageHelper.getPickImageChooserIntent(this, fileName, onlyCamera!!),
                            PickImageHelper.REQUEST_TAKE_GALLERY_IMAGE
                        )
                    }
                }
            } else {
                // On denial, the pending callback gets an empty array so the page's file input is
                // not left waiting. A dialog then offers the app's system settings page, opened
                // with a "package:" URI.
                if (mUploadMessage != null) {
                    mUploadMessage!!.onReceiveValue(arrayOf())
                    mUploadMessage = null
                }
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Permission Required")
                    .setMessage("Camera & Storage permissions are required for file manager access.\nGo to the app settings > Permission > Allow permissions")
                    .setPositiveButton(
                        "Open Settings"
                    ) { dialog: DialogInterface?, which: Int ->
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName")
                            )
                        )
                    }.setNegativeButton("Deny", null)
                    .show()
            }
        }
    }

    /**
     * Re-registers with MyApp, since onPause cleared the registration, and restarts location
     * updates. onPause stops them again.
     */
    override fun onResume() {
        super.onResume()
        mMyApp?.setCurrentActivity(this)
        easyWayLocation?.startLocation()
    }

    override fun onPause() {
        super.onPause()
        clearReferences()
        easyWayLocation?.endUpdates()
    }

    override fun onDestroy() {
        super.onDestroy()
        clearReferences()
        easyWayLocation?.endUpdates()
    }

    /**
     * Clears the registration only if MyApp still points at this instance, so a different activity
     * registered in the meantime is left in place.
     */
    private fun clearReferences() {
        val currActivity: Activity? = mMyApp?.getCurrentActivity()
        if (this == currActivity) mMyApp?.setCurrentActivity(null)
    }

    inner class PQChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        /**
         * Any earlier callback is answered with null, which cancels it, before the new one is
         * stored. Returning true tells the WebView that this code will invoke filePath itself.
         */
        override fun onShowFileChooser(
            view: WebView,
            filePath: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // Double check that we don't have any existing callbacks
            mUploadMessage?.onReceiveValue(null)
            mUploadMessage = filePath
            // isCaptureEnabled reflects the input's capture attribute. When true, only
            // CameraActivity is offered.
            onlyCamera = fileChooserParams.isCaptureEnabled
            when {
                // With both permissions granted, the camera or picker opens at once. Otherwise the
                // request is sent, and onRequestPermissionsResult opens the same screens after the
                // user responds.
                isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) && isPermissionGranted(
                    Manifest.permission.CAMERA
                ) -> {
                    val fileName = System.currentTimeMillis().toString()

                    when {
                        onlyCamera!! -> {
                            startActivityForResult(
                                Intent(
                                    this@MainActivity,
                                    CameraActivity::class.java
                                ), CAMERA_REQUEST
                            )
                        }
                        else -> {
                            startActivityForResult(
                                PickImageHelper
                                    .getPickImageChooserIntent(this@MainActivity, fileName, onlyCamera!!),
                                PickImageHelper.REQUEST_TAKE_GALLERY_IMAGE
                            )
                        }
                    }
                }
                else -> {
                    requestStorageAndCameraPermission()
                }
            }
            return true
        }
    }

}
