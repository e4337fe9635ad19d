/*
 * Holds one tracked point, with coordinates and time kept as strings under the JSON keys lng, alt,
 * time and lat.
 */
package com.brilaro.myrai_apppartner.retrofit

import com.google.gson.annotations.SerializedName

data class LocationArrItem(

    @SerializedName("lng")
    var lng: String? = null,

    @SerializedName("alt")
    var alt: String? = null,

    @SerializedName("time")
    var time: String? = null,

    @SerializedName("lat")
    var lat: String? = null
)
