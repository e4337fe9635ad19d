/*
 * JavaScript bridge for the WebView in MainActivity. Its @JavascriptInterface methods return
 * device data (player id, OS release, time zone, stored coordinates, connectivity) and pass scroll
 * events and link opens on to the activity. initLocationTracking keeps a JSON array of tracked
 * {taskId, staffId} pairs in AppPreference.taskArray. Any flag other than "stop" adds the task and
 * may start LocationService, while "stop" removes the task and uploads its stored points. Bridge
 * calls arrive on a WebView thread, not the main thread.
 */
package com.brilaro.myrai_apppartner

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import com.pixplicity.easyprefs.library.Prefs
import com.brilaro.myrai_apppartner.activity.MainActivity
import com.brilaro.myrai_apppartner.database.AppDatabase
import com.brilaro.myrai_apppartner.retrofit.ApiClient
import com.brilaro.myrai_apppartner.retrofit.LocationResponse
import com.brilaro.myrai_apppartner.services.LocationService
import com.brilaro.myrai_apppartner.util.AppPreference
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import java.util.HashMap

class WebAppInterface (private val context: MainActivity) {
    @JavascriptInterface
    fun getPlayerId():String{
        // Returns an empty string until MyApp has stored an id.
        return Prefs.getString(ConstantVar.key_pref_player_id,"")
    }
    @JavascriptInterface
    fun getOsName(): String {
        // The release string, such as "13", not a name.
        return Build.VERSION.RELEASE
    }
    @JavascriptInterface
    fun getTimeZone(): String {
        val tz = Calendar.getInstance()
        // The default zone's ID, such as "Europe/Berlin".
        return tz.timeZone.id
    }
    @JavascriptInterface
    fun openLink(url:String){
        // Any app that handles ACTION_VIEW for the URL can open it; starting from the activity
        // needs no NEW_TASK flag.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }
    @JavascriptInterface
    fun fetchLocation():String{
        val json = JSONObject()
        // Coordinates never stored read as 0.0 in each field.
        json.put("lat",Prefs.getDouble(ConstantVar.key_pref_latitude,0.0))
        json.put("lng",Prefs.getDouble(ConstantVar.key_pref_longitude,0.0))
        json.put("alt",Prefs.getDouble(ConstantVar.key_pref_altitude,0.0))
        return json.toString()
    }
    @JavascriptInterface
    fun onPageTopReach(){
        Log.e("Web","Scroll-Top")
        context.onPageTopReach()
    }
    @JavascriptInterface
    fun onPageScrollDown(){
        Log.e("Web","Scrolling")
        context.onPageScrollDown()
    }
    @JavascriptInterface
    fun initLocationTracking(flag:String,taskId:String,staffId:String){
        if(flag == "stop"){
            Log.e("LocationService","Service Stop")
            var existIndex = -1
            // An empty preference is parsed as "[]", so JSONArray gets valid input.
            val jsonArray = JSONArray(AppPreference.taskArray.ifEmpty { "[]" })
            if(jsonArray.length() > 0){
                for(n in 0 until jsonArray.length()){
                    val obj = jsonArray.getJSONObject(n)
                    // Only the first match is removed; the start branch keeps each taskId in the
                    // array once.
                    if (obj.getString("taskId") == taskId){
                        existIndex = n
                        break
                    }
                }
                if (existIndex >= 0){
                    jsonArray.remove(existIndex)
                    AppPreference.taskArray = jsonArray.toString()
                }
            }else{
                // An empty array is saved as "", so the next start takes the isEmpty branch and
                // builds a new array.
                AppPreference.taskArray = ""
            }
            // The upload runs whether or not the task was in the array, and no service is stopped
            // here.
            syncTaskLocation(taskId,staffId)
        }else{
            if(AppPreference.taskArray.isEmpty()){
                val jsonArray =  JSONArray()
                val jsonObj = JSONObject()
                jsonObj.put("taskId",taskId)
                jsonObj.put("staffId",staffId)
                jsonArray.put(jsonObj)
                AppPreference.taskArray = jsonArray.toString()
            }else{
                val jsonArray =  JSONArray(AppPreference.taskArray)
                val jsonObj = JSONObject()
                jsonObj.put("taskId",taskId)
                jsonObj.put("staffId",staffId)
                // A task already tracked is kept once, so that one stop removes it.
                if ((0 until jsonArray.length()).none { jsonArray.getJSONObject(it).getString("taskId") == taskId }) {
                    jsonArray.put(jsonObj)
                }
                AppPreference.taskArray = jsonArray.toString()
            }
            // If permission is refused, the task stays recorded but no service starts.
            if(context.isLocationPermissionGranted(".FromWebAppInterface")){
                // The shared flag prevents another startService call, which would deliver
                // onStartCommand again to a running service.
                if (AppUtil.isServiceRunning) {
                    Log.e("ServiceStatus", "Service Is Already Running")
                } else {
                    context.startService(Intent(context, LocationService::class.java))
                    Log.e("ServiceStatus", "Service Is Started")
                }
            }
        }
    }

    private fun syncTaskLocation(taskId:String,staffId:String){
        val apiClient = ApiClient.getInstance(context).create(ApiClient::class.java)
        val appDatabase = AppDatabase.getDatabase(context)
        val dao = appDatabase.locationDao()
        // The stored points for this task are read on the calling bridge thread.
        val locationData = dao.getLocationData(taskId)
        val multipartBody = HashMap<String, String>()
        // Each point adds four indexed form fields, so two points give location_arr[0][time]
        // through location_arr[1][alt], eight entries.
        for (i in locationData.indices){
            multipartBody["location_arr[$i][time]"] = locationData[i].time!!
            multipartBody["location_arr[$i][lat]"] = locationData[i].latitude!!.toString()
            multipartBody["location_arr[$i][lng]"] = locationData[i].longitude!!.toString()
            multipartBody["location_arr[$i][alt]"] = locationData[i].alt!!.toString()
        }
        val call = apiClient.setLocationUsingForm(taskId,staffId,multipartBody)
        // Only the enqueue is posted to the main looper; Retrofit runs the request off that thread
        // and calls back on the main thread on Android.
        with(Handler(Looper.getMainLooper())) {post {  call.enqueue(object: Callback<LocationResponse> {
            override fun onResponse(call: Call<LocationResponse>, response: Response<LocationResponse>) {
                // Points are deleted only when the body reports success; an HTTP error, a null
                // body or a failure keeps them for a later stop of the same task.
                if(response.body()?.success == true){
                    Log.e("TaskId",taskId)
                    Log.e("SuccessMessage",response.body()?.message.toString())
                    dao.delete(taskId)
                }else {
                    Log.e("ErrorMessage",response.body()?.message.toString())
                }
            }
            override fun onFailure(call: Call<LocationResponse>, t:Throwable) {
                Log.e("Error",t.toString())
            }
        })}}
    }
    @JavascriptInterface
    fun checkInternet():Boolean{
        val cManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A device without a mobile radio or without wifi has no NetworkInfo for it.
        val mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        if (mobile?.state == NetworkInfo.State.CONNECTED) {
            return true
        }
        // Check for wifi connectivity
        val wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (wifi?.state == NetworkInfo.State.CONNECTED) {
            return true
        }
        // Only mobile and wifi are checked, so a connection of any other type returns false.
        return false
    }
}
