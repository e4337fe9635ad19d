package com.brilaro.myrai_apppartner.retrofit

import android.content.Context
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiClient {
    // Sends the tracked locations of a task as form fields
    @FormUrlEncoded
    @POST(Url.LOCATION_TRACKING)
    fun setLocationUsingForm(
        @Field("taskId") taskId: String,
        @Field("staffId") staffId: String,
        @FieldMap locationArr: Map<String, String>
    ): Call<LocationResponse>

    companion object {
        var retrofit: Retrofit? = null

        // Lazily builds one shared Retrofit. The null check is not synchronized, so first calls
        // from two threads can each build their own. The system property partner.api.url, when
        // set, points it at another server.
        fun getInstance(context: Context): Retrofit {
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(System.getProperty("partner.api.url", Url.baseUrl))
                    .client(OkHttpClient.Builder().build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            return retrofit!!
        }
    }
}
