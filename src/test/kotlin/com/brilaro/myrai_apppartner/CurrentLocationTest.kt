/*
 * Checks the location that MainActivity hands the page through fetchLocation. It starts at zeros,
 * follows the device's fixes while the screen is resumed, and stops following them once the screen
 * is paused. Other cases cover the permission request (code 13, three location permissions) being
 * granted or refused.
 */
package com.brilaro.myrai_apppartner

import com.brilaro.myrai_apppartner.activity.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CurrentLocationTest {
    /**
     * Reads the bridge's JSON answer as a list of latitude, longitude and altitude.
     */
    private fun MainActivity.pageLocation(): List<Double> =
        JSONObject(bridge().fetchLocation()).let { listOf(it.getDouble("lat"), it.getDouble("lng"), it.getDouble("alt")) }

    @Test
    fun thePageGetsTheLastFixWhileTheScreenIsShown() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*locationPermissions)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(listOf(0.0, 0.0, 0.0), activity.pageLocation())
        deviceFix(22.5726, 88.3639, 9.5)
        assertEquals(listOf(22.5726, 88.3639, 9.5), activity.pageLocation())
        // After pause, the fix at 23.0, 89.0 is ignored, so the earlier fix is still reported.
        controller.pause()
        deviceFix(23.0, 89.0, 1.0)
        assertEquals(listOf(22.5726, 88.3639, 9.5), activity.pageLocation())
    }

    @Test
    fun withoutPermissionTheScreenAsksAndStartsOnceGranted() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(13, request.requestCode)
        assertEquals(locationPermissions.toList(), request.requestedPermissions.toList())
        // The dialog is answered while the screen is paused, as it would be on a device, and the
        // resume afterwards is what lets the next fix through.
        controller.pause()
        activity.answerPermissions(granted = true)
        controller.resume()
        deviceFix(22.5726, 88.3639, 9.5)
        assertEquals(listOf(22.5726, 88.3639, 9.5), activity.pageLocation())
    }

    @Test
    fun refusedNothingStarts() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.pause()
        controller.get().answerPermissions(granted = false)
        controller.resume()
        deviceFix(22.5726, 88.3639, 9.5)
        // After a refusal, even a resumed screen reports zeros: no updates were requested.
        assertEquals(listOf(0.0, 0.0, 0.0), controller.get().pageLocation())
    }
}
