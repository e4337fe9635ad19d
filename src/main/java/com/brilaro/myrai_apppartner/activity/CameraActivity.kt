package com.brilaro.myrai_apppartner.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brilaro.myrai_apppartner.AppUtil
import com.brilaro.myrai_apppartner.util.PickImageHelper
import java.io.File

/**
 * The app's camera screen: the device camera takes a picture into a JPEG file in the app's
 * storage, and the screen finishes with that file's path in the extra "data".
 */
class CameraActivity : AppCompatActivity() {
    private val REQUEST_IMAGE_CAPTURE = 1
    private var photoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fileName = "IMG_" + AppUtil.getCurrentDateTime(AppUtil.dateFormat2) + ".jpg"
        val file = File(PickImageHelper.picturesDir(this), fileName)
        photoFile = file
        startActivityForResult(PickImageHelper.getCaptureImageIntent(this, file), REQUEST_IMAGE_CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_IMAGE_CAPTURE) {
            return
        }
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, Intent().putExtra("data", photoFile?.absolutePath))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }
}
