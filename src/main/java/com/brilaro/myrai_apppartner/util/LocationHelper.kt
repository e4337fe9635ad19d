package com.brilaro.myrai_apppartner.util

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

/**
 * Asks the device's LocationManager for updates from the GPS and network providers and hands
 * each fix to a MyLocationListener.
 */
class LocationHelper {
    interface MyLocationListener {
        fun onLocationChanged(location: Location?)
    }

    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null

    /** Replaces the listener of an earlier call, so each fix reaches myListener once. */
    @SuppressLint("MissingPermission")
    fun startListeningUserLocation(context: Context, myListener: MyLocationListener) {
        stopListeningUserLocation()
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationListener = LocationListener { location -> myListener.onLocationChanged(location) }
        this.locationManager = locationManager
        this.locationListener = locationListener
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, locationListener)
            }
        }
    }

    fun stopListeningUserLocation() {
        locationListener?.let { locationManager?.removeUpdates(it) }
        locationListener = null
    }

    companion object {
        private const val MIN_TIME_MS = 5000L
        private const val MIN_DISTANCE_M = 0f
    }
}
