package com.brilaro.myrai_apppartner.util

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * The chooser that the page's file input opens (gallery, file picker and camera), and the file
 * behind what the user picked.
 */
object PickImageHelper {
    const val REQUEST_TAKE_GALLERY_IMAGE = 201
    private var cameraOutputFile: File? = null

    /** Where the camera's pictures go: the app's own storage, shared through its FileProvider. */
    fun picturesDir(context: Context): File = File(context.filesDir, Environment.DIRECTORY_PICTURES).apply { mkdirs() }

    /** The device camera, asked to write its JPEG into outputFile through the app's FileProvider. */
    fun getCaptureImageIntent(context: Context, outputFile: File): Intent {
        val outputUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", outputFile)
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }

    fun getPickImageChooserIntent(activity: Activity, fileName: String, onlyCamera: Boolean): Intent {
        val outputFile = File(picturesDir(activity), "$fileName.jpg")
        cameraOutputFile = outputFile
        val cameraIntent = getCaptureImageIntent(activity, outputFile)
        if (onlyCamera) {
            return cameraIntent
        }
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val fileIntent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
        return Intent.createChooser(galleryIntent, "Select Photo or File")
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(fileIntent, cameraIntent))
    }

    /** The picked item's Uri; the camera answers with no data, its picture is in the output file. */
    fun getPickImageResultUri(activity: Activity, data: Intent?): Uri {
        return data?.data ?: Uri.fromFile(cameraOutputFile ?: File(activity.cacheDir, "camera.jpg"))
    }

    /** The file path of a file: Uri; a content: Uri is copied into the cache first. */
    fun getRealPath(context: Context, uri: Uri): String {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            return uri.path ?: ""
        }
        val file = File(context.cacheDir, uri.lastPathSegment ?: "picked")
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        return file.path
    }
}
