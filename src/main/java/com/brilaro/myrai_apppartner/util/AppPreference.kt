package com.brilaro.myrai_apppartner.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own settings, kept in SharedPreferences. initialize is called once from MyApp.onCreate.
 */
object AppPreference {
    private const val PREFS_NAME = "app_preference"
    private const val KEY_TASK_ARRAY = "task_array"
    private lateinit var preferences: SharedPreferences

    fun initialize(context: Context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** The tracked tasks as a JSON array text of {"taskId","staffId"}; "" when unset. */
    var taskArray: String
        get() = preferences.getString(KEY_TASK_ARRAY, "") ?: ""
        set(value) = preferences.edit().putString(KEY_TASK_ARRAY, value).apply()
}
