/*
 * Groups a task's tracked points with the task and staff ids; Gson writes the list under the key
 * location_arr.
 */
package com.brilaro.myrai_apppartner.retrofit

import com.google.gson.annotations.SerializedName

data class LocationRequest(

    @SerializedName("location_arr")
    val locationArr: List<LocationArrItem>? = null,

    @SerializedName("taskId")
    val taskId: String? = null,

    @SerializedName("staffId")
    val staffId: String? = null
)
