/*
 * Runs a foreground service that records the device's position for each task stored in
 * AppPreference.taskArray. onCreate opens the LocationDao, sets the shared running flags and, on
 * API 26+, creates the notification channel and enters the foreground. onStartCommand starts
 * LocationHelper updates, and each non-null fix is handled on the networkIO executor: the first
 * point for a task is always inserted, and later points are inserted only when they are at least 1
 * metre from that task's last stored point. The service stops itself when the task list is empty,
 * and onDestroy stops the updates and clears the flags.
 */
package com.brilaro.myrai_apppartner.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.brilaro.myrai_apppartner.AppUtil
import com.brilaro.myrai_apppartner.R
import com.brilaro.myrai_apppartner.database.AppDatabase
import com.brilaro.myrai_apppartner.database.LocationDao
import com.brilaro.myrai_apppartner.database.LocationModel
import com.brilaro.myrai_apppartner.util.AppExecutor
import com.brilaro.myrai_apppartner.util.AppPreference
import com.brilaro.myrai_apppartner.util.LocationHelper

import org.json.JSONArray

class LocationService : Service() {

    /**
     * The builder in onCreate and the channel it creates share this id, so the foreground
     * notification is posted to that channel.
     */
    private val notificationChannelId = "my_notification_location"
    /**
     * Set in onCreate, before onStartCommand registers the listener, so the location callback can
     * always use it.
     */
    lateinit var locationDao: LocationDao
    var taskId = 0
    private val locationHelper = LocationHelper()

    /**
     * These values belong to the class rather than to an instance, so other code can read the
     * running state and the latest fix without binding to the service.
     */
    companion object {
        var isServiceStarted: Boolean = false
        var latitude: Double? = null
        var longitude: Double? = null
        var mLocation: Location? = null
    }

    override fun onCreate() {
        super.onCreate()
        locationDao = AppDatabase.getDatabase(this).locationDao()
        // Both flags stay true from here until onDestroy clears them.
        isServiceStarted = true
        AppUtil.isServiceRunning = true

        val notificationBuilder = NotificationCompat.Builder(this, notificationChannelId)
            .setContentTitle("Task Is Running")
            .setContentText("Location service is running.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.ic_launcher_background)
        // On API 26+ the channel must exist before the notification can be shown. Below API 26
        // this code neither calls startForeground nor posts a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(
                notificationChannelId,
                "Task Location Service",
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(notificationChannel)
            startForeground(1, notificationBuilder.build())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        locationHelper.startListeningUserLocation(this, object : LocationHelper.MyLocationListener {
            override fun onLocationChanged(location: Location?) {
                // mLocation also takes a null value, but the let block below skips null fixes.
                mLocation = location
                mLocation?.let {
                    // Database reads and writes run on the networkIO executor, off the main
                    // thread.
                    AppExecutor.instance.networkIO().execute {
                        val taskArray = AppPreference.taskArray
                        // stopSelf ends the service, and onDestroy then stops the location
                        // updates.
                        if (taskArray.isEmpty()) {
                            stopSelf()
                        } else {
                            // Each element must be an object with string fields "taskId" and
                            // "staffId". getJSONObject and getString throw JSONException on a
                            // wrong type or a missing key.
                            val taskObj = JSONArray(taskArray)
                            if (taskObj.length() == 0) {
                                stopSelf()
                            } else {
                                // The companion fields are set before the loop because they serve
                                // as the current point in the distance check below.
                                latitude = it.latitude
                                longitude = it.longitude

                                for (index in 0 until taskObj.length()) {
                                    val json = taskObj.getJSONObject(index)
                                    val oldLocations = locationDao.getLocationData(json.getString("taskId"))

                                    // A task with no stored history always gets its first point,
                                    // whatever its distance.
                                    if (oldLocations.isEmpty()) {
                                        locationDao.insertLocationData(
                                            LocationModel(
                                                taskId = json.getString("taskId"),
                                                staffId = json.getString("staffId"),
                                                latitude = it.latitude,
                                                longitude = it.longitude,
                                                time = AppUtil.getCurrentDateTime(AppUtil.defaultFormat),
                                                alt = it.altitude
                                            )
                                        )
                                    } else {
                                        // The last element of the stored list is taken as the
                                        // previous point.
                                        val newLatitude = oldLocations[oldLocations.size - 1].latitude
                                        val newLongitude = oldLocations[oldLocations.size - 1].longitude
                                        val distance = findDistance(latitude!!, longitude!!, newLatitude!!, newLongitude!!)
                                        Log.e("Distance In Meter", distance.toString())
                                        // New points are compared with the last stored point, not
                                        // the last fix. If the stored point is A, a fix 0.6 m from
                                        // A is skipped. A later fix 1.2 m from A is inserted, so
                                        // slow drift is recorded once it adds up to 1 m.
                                        if (distance >= 1) {
                                            locationDao.insertLocationData(
                                                LocationModel(
                                                    taskId = json.getString("taskId"),
                                                    staffId = json.getString("staffId"),
                                                    latitude = it.latitude,
                                                    longitude = it.longitude,
                                                    time = AppUtil.getCurrentDateTime(AppUtil.defaultFormat),
                                                    alt = it.altitude
                                                )
                                            )
                                        }
                                    }
                                }

                                Log.e("TAG", "Location Data : ${locationDao.getAllLocationData()}")
                            }
                        }
                    }
                }
            }
        })
        // START_STICKY has the system recreate the service after it is killed. It then calls
        // onStartCommand with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the updates so that no callback reaches the DAO after the service is gone.
        locationHelper.stopListeningUserLocation()
        isServiceStarted = false
        AppUtil.isServiceRunning = false
    }

    /**
     * Returns the distance in metres, using Location.distanceTo between two Location objects that
     * carry only latitude and longitude.
     */
    private fun findDistance(
        latitude: Double,
        longitude: Double,
        lat: Double,
        lng: Double
    ): Float {
        val locPrev = Location("")
        locPrev.latitude = latitude
        locPrev.longitude = longitude

        val locDest = Location("")
        locDest.latitude = lat
        locDest.longitude = lng

        return locPrev.distanceTo(locDest)
    }
}
