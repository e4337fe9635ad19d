/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * MainActivity. The title, body and an optional redirect URL are read from the message's data map.
 * The URL is passed as the "Url" extra, and the intent is wrapped in a PendingIntent through a
 * TaskStackBuilder. One id, taken from the current date-time, serves as both the PendingIntent
 * request code and the notification id. On API 26+ the notification goes to channel "1"; older
 * versions use the builder that takes no channel.
 */
package com.brilaro.myrai_apppartner.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.brilaro.myrai_apppartner.AppUtil
import com.brilaro.myrai_apppartner.R
import com.brilaro.myrai_apppartner.activity.MainActivity

import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Every message that reaches this method produces a notification, with no filtering by
     * content.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        sendNotification(message)
    }

    private fun sendNotification(message: RemoteMessage) {
        // A missing key becomes the text "null" through toString(). The link is read from "custom"
        // as JSON holding an object "a" with "hybrid_redirect_url"; without it the link is empty.
        val custom = message.data["custom"].toString()
        // If "custom" was missing, the text "null" is not a JSON object, so the constructor throws
        // and the link becomes empty.
        val link = try {
            val obj = JSONObject(custom)
            val adv = obj.getJSONObject("a")
            adv.getString("hybrid_redirect_url")
        } catch (e: JSONException) {
            ""
        }
        val body = message.data["alert"].toString()
        val title = message.data["title"].toString()
        Log.e("Link", link)
        Log.e("Body", body)
        Log.e("Title", title)
        val intent = Intent(applicationContext, MainActivity::class.java)
        // The extra is added only for a non-empty link, so MainActivity can tell that a link was
        // sent by whether the extra exists.
        if (link.isNotEmpty()) {
            intent.putExtra("Url", link)
        }
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top, which receives the
        // intent through onNewIntent. NEW_TASK is required because the activity is started from a
        // service context.
        intent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        // Integer.parseInt throws NumberFormatException if the formatted time is not a decimal int
        // in range. Two messages that format to the same value share an id, so the second
        // notification replaces the first and FLAG_UPDATE_CURRENT replaces its extras.
        val notifyID = Integer.parseInt(AppUtil.getCurrentDateTime(AppUtil.dateFormat2))
        val stackBuilder = TaskStackBuilder.create(this.applicationContext)
        // The parent activities declared for MainActivity in the manifest go under it, so Back
        // moves up through them instead of leaving the app.
        stackBuilder.addParentStack(MainActivity::class.java)
        stackBuilder.addNextIntent(intent)
        // Each notification has its own PendingIntent, so an older one keeps its own link.
        val resultPendingIntent =
            stackBuilder.getPendingIntent(notifyID, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val id = "1"
        val name = "Digital Channel"
        // Creating a channel whose id already exists has no effect on its importance, so these
        // settings apply only when the channel is first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
            channel.enableVibration(true)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            val builder = NotificationCompat.Builder(this, id)
                .setContentTitle(title)                          //Set the title of Notification
                .setSmallIcon(R.mipmap.ic_launcher)      //Set the icon
                .setContentText(body)   //Set the text of notification
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(resultPendingIntent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true) //Dismisses the notification on click
            val notificationManagerCompat = NotificationManagerCompat.from(this)
            notificationManagerCompat.notify(notifyID, builder.build())
        } else {
            // This builder takes no channel id, and only this branch sets a large icon.
            val builder = NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(resultPendingIntent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
                .setContentText(body)
            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(notifyID, builder.build())
        }
    }
}
