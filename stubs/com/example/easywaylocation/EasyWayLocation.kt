/*
 * Stand-in for the EasyWayLocation library (com.example.easywaylocation), which no registry here
 * serves: only the members that MainActivity calls, doing the work on the device's LocationManager.
 */
package com.example.easywaylocation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

interface Listener {
    fun locationOn()
    fun currentLocation(location: Location?)
    fun locationCancelled()
}

class EasyWayLocation(
    context: Context,
    private val requireFineGranularity: Boolean,
    private val requireLastLocation: Boolean,
    private val listener: Listener
) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val locationListener = LocationListener { location -> listener.currentLocation(location) }

    /** Asks the GPS provider, and unless fine granularity is required the network one, for updates. */
    @SuppressLint("MissingPermission")
    fun startLocation() {
        val providers = if (requireFineGranularity) listOf(LocationManager.GPS_PROVIDER)
        else listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        for (provider in providers.filter { locationManager.isProviderEnabled(it) }) {
            if (requireLastLocation) {
                locationManager.getLastKnownLocation(provider)?.let { listener.currentLocation(it) }
            }
            locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0f, locationListener)
        }
    }

    fun endUpdates() {
        locationManager.removeUpdates(locationListener)
    }

    /** The answer of the location settings screen: on, updates start; refused, they don't. */
    fun onActivityResult(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            listener.locationOn()
            startLocation()
        } else {
            listener.locationCancelled()
        }
    }

    private companion object {
        const val INTERVAL_MS = 5000L
    }
}
