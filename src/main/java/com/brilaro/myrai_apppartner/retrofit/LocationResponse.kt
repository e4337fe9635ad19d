/*
 * Models the server reply read by Gson for setLocationUsingForm; any field whose key is missing
 * from the JSON stays null.
 */
package com.brilaro.myrai_apppartner.retrofit

import com.google.gson.annotations.SerializedName

data class LocationResponse(

    @SerializedName("result")
    val result: Result? = null,

    @SerializedName("success")
    val success: Boolean? = null,

    @SerializedName("extra")
    val extra: Extra? = null,

    @SerializedName("message")
    val message: String? = null
)
