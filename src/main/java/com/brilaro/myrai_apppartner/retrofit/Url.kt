/*
 * Holds the server root and the tracking path, which Retrofit resolves against the root.
 */
package com.brilaro.myrai_apppartner.retrofit

object Url {
    const val baseUrl = "https://api.example/api/"
    // Location tracking endpoint
    const val LOCATION_TRACKING = "task/set-location-tracking"
}
