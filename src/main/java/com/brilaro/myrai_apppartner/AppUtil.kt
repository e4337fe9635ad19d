/*
 * Shared formatting constants and small helpers: a Pictures subfolder created on demand, upward
 * rounding to two decimals, a running-service lookup through ActivityManager and a current-time
 * formatter. The mutable isServiceRunning flag is shared state, which WebAppInterface reads before
 * it starts LocationService.
 */
package com.brilaro.myrai_apppartner

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppUtil {
    const val defaultFormat = "dd-MM-yyyy HH:mm:ss"
    const val dateFormat = "dd-MMM-yyyy"
    const val timeFormat = "hh:mm a"
    /**
     * Day, hour, minute and second with no separators, so the 5th at 14:30:09 formats as 05143009.
     */
    const val dateFormat2 = "ddHHmmss"
    const val numberFormat = "#.##"
    var isServiceRunning = false

    /**
     * Resolves to Pictures/Editor/CompressImage on shared storage, computed once when the object
     * is first used.
     */
    var compressImageSave = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath +"/Editor","CompressImage")
    val destinationCompressImageFilePath: File?
        get() {
            // The check runs on every read, so a folder deleted later is created again; null comes
            // only when it is missing and mkdirs fails.
            if (!compressImageSave.exists() && !compressImageSave.mkdirs()) {
                Log.d("File", "failed to create directory")
                return null
            }
            Log.d("newPath", compressImageSave.toString())
            return compressImageSave
        }

    fun roundOf(number:Double):Double{
        // A '.' decimal separator in every locale, as toDouble() reads it.
        val df = DecimalFormat(numberFormat, DecimalFormatSymbols(Locale.ENGLISH))
        // CEILING rounds toward positive infinity and "#.##" drops trailing zeros: 2.341 gives
        // "2.35", -2.349 gives "-2.34", 2.0 gives "2".
        df.roundingMode = RoundingMode.CEILING
        return df.format(number).toDouble()
    }


    fun isMyServiceRunning(context: Context,serviceClass: Class<*>): Boolean {
        val manager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches on the fully qualified class name and returns on the first hit.
        for (service: ActivityManager.RunningServiceInfo in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
    fun getCurrentDateTime(format:String): String {
        // Uses the device locale, so names in patterns such as dateFormat's MMM come out in the
        // user's language.
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        return sdf.format(Date())
    }
}
