/*
 * Preference keys for the stored location and the OneSignal player id.
 */
package com.brilaro.myrai_apppartner

object ConstantVar {
    const val key_pref_latitude = "latitude"
    const val key_pref_longitude = "longitude"
    const val key_pref_altitude = "altitude"
    const val key_pref_player_id = "player_id"

}
