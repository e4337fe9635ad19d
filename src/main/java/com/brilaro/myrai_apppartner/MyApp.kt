/*
 * Application class that at startup sets up both preference stores and the OneSignal SDK. It saves
 * the OneSignal player id into Prefs, both from the subscription observer and from the device
 * state read just after setup. A tapped notification goes through sendNotification, which takes an
 * optional redirect URL from the raw payload and relaunches MainActivity in a new task with that
 * URL as the "Url" extra. currentActivity is a plain holder with a getter and setter; here it is
 * read only by the opened-handler log.
 */
package com.brilaro.myrai_apppartner

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import com.onesignal.OSNotificationAction
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal
import com.pixplicity.easyprefs.library.Prefs
import com.brilaro.myrai_apppartner.activity.MainActivity
import com.brilaro.myrai_apppartner.util.AppPreference
import org.json.JSONException
import org.json.JSONObject

class MyApp : Application() {
    val ONE_SIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"

    override fun onCreate() {
        super.onCreate()
        // Both stores are ready before OneSignal is set up, because the observer and the
        // device-state read below write to Prefs.
        AppPreference.initialize(this)
        Prefs.Builder()
            .setContext(this)
            .setMode(Context.MODE_PRIVATE)
            .setPrefsName(packageName)
            .setUseDefaultSharedPreference(true)
            .build()

        // Verbose output goes to logcat, and no log level is shown to the user as an alert.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
        OneSignal.initWithContext(this)
        OneSignal.setAppId(ONE_SIGNAL_APP_ID)
        OneSignal.unsubscribeWhenNotificationsAreDisabled(true)
        OneSignal.setNotificationOpenedHandler {
            Log.e("currentActivity::", currentActivity.toString())
            val actionType: OSNotificationAction.ActionType = it.action.type
            // Only a plain open routes into MainActivity; an action-button tap does nothing here.
            if (actionType == OSNotificationAction.ActionType.Opened) {
                sendNotification(it)
            }
        }
        OneSignal.addSubscriptionObserver {
            // The id can be null or empty before registration finishes; such updates leave the
            // stored id as it was.
            val playerId: String? = it?.to?.userId
            if (playerId?.isNotEmpty() == true) {
                Prefs.putString(ConstantVar.key_pref_player_id, playerId)
                println("Player Idd = $playerId")
            }
        }
        // Picks up an id that already exists at launch, without waiting for a subscription change.
        val playerId: String? = OneSignal.getDeviceState()?.userId
        if (playerId?.isNotEmpty() == true) {
            Prefs.putString(ConstantVar.key_pref_player_id, playerId)
            println("Player Id = $playerId")
        }
    }
    private fun sendNotification(notificationResult: OSNotificationOpenedResult) {
        val json = JSONObject(notificationResult.notification.rawPayload)
        // Without "custom", "a" or "hybrid_redirect_url" the link is empty.
        val link = try {
            // "custom" holds a JSON string that needs a second parse, while "a" inside it is
            // already a nested object.
            val jsonCustom = JSONObject(json.getString("custom"))
            val jsonHybridUrl = jsonCustom.getJSONObject("a")
            jsonHybridUrl.getString("hybrid_redirect_url")
        } catch (e: JSONException) {
            ""
        }
        val body = notificationResult.notification.body
        val title = notificationResult.notification.title
        // OneSignal gives null for a missing title or body, which Log refuses.
        Log.e("Body", body.toString())
        Log.e("Title", title.toString())
        Log.e("Link", link)
        val intent = Intent(this, MainActivity::class.java)
        if (link.isNotEmpty()) {
            intent.putExtra("Url", link)
        }
        // NEW_TASK is needed to start from the Application context; with CLEAR_TASK it drops any
        // existing MainActivity so the new one reads the fresh extra.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }
    private var currentActivity: Activity? = null
    fun getCurrentActivity():Activity?{
        return currentActivity
    }
    fun setCurrentActivity(mCurrentActivity:Activity?){
        this.currentActivity = mCurrentActivity
    }


}
