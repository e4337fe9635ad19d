/*
 * Runs location tracking end to end through the page bridge. initLocationTracking with "start"
 * saves the task in AppPreference.taskArray and asks Android to start LocationService, and each
 * device fix then becomes a row for every saved task. "stop" sends a task's rows to the partner
 * API and deletes them only if the call succeeds. Each test first sets the api stub's base URL in
 * the partner.api.url property and clears ApiClient.retrofit.
 */
package com.brilaro.myrai_apppartner

import android.app.Application
import com.brilaro.myrai_apppartner.activity.MainActivity
import com.brilaro.myrai_apppartner.database.AppDatabase
import com.brilaro.myrai_apppartner.database.LocationModel
import com.brilaro.myrai_apppartner.retrofit.ApiClient
import com.brilaro.myrai_apppartner.services.LocationService
import com.brilaro.myrai_apppartner.util.AppPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import partnerapi.PartnerApiStub

@RunWith(RobolectricTestRunner::class)
class LocationTrackingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val api = PartnerApiStub(0)
    private var service: ServiceController<LocationService>? = null
    /**
     * The database object is shared across tests, so each test uses its own task ids and never
     * sees another test's rows.
     */
    private val dao = AppDatabase.getDatabase(app).locationDao()

    @Before
    fun pointTheAppAtTheStandInApi() {
        System.setProperty("partner.api.url", api.baseUrl())
        ApiClient.retrofit = null
    }

    @After
    fun stop() {
        // Destroying the service ends its location updates before the next test, and stopping the
        // stub frees it.
        service?.destroy()
        api.stop()
    }

    private fun launchWithPermission(): MainActivity {
        shadowOf(app).grantPermissions(*locationPermissions)
        return launchMainActivity()
    }

    /** Creates the service that MainActivity asked for, as Android would. */
    private fun runStartedService(): LocationService {
        // Robolectric records the start request but does not run it, so the test checks the
        // request and then creates the service itself.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        return service!!.get()
    }

    /**
     * Fixes are stored on the app's executor, so the test waits for it before reading the
     * database; the altitude is always 12.0.
     */
    private fun fix(latitude: Double, longitude: Double) {
        deviceFix(latitude, longitude, 12.0)
        awaitExecutor()
    }

    @Test
    fun startTrackingStoresFixesWhileTheServiceRuns() {
        val bridge = launchWithPermission().bridge()
        bridge.initLocationTracking("start", "task-start", "staff-1")
        assertTrue(AppPreference.taskArray.contains("task-start"))
        val running = runStartedService()
        assertEquals("Task Is Running",
            shadowOf(running).lastForegroundNotification.extras.getString("android.title"))
        // While the service already runs, a second start saves the task but asks Android for no
        // new service.
        bridge.initLocationTracking("start", "task-start-2", "staff-1")
        assertNull(shadowOf(app).nextStartedService)
        fix(22.5726, 88.3639)
        val points = dao.getLocationData("task-start")
        assertEquals(1, points.size)
        assertEquals("staff-1", points[0].staffId)
        assertEquals(22.5726, points[0].latitude!!, 0.0)
        assertEquals(12.0, points[0].alt!!, 0.0)
    }

    @Test
    fun stopTrackingSyncsThePointsAndDeletesThem() {
        val bridge = launchWithPermission().bridge()
        bridge.initLocationTracking("start", "task-stop", "staff-2")
        runStartedService()
        fix(22.5726, 88.3639)
        fix(22.5736, 88.3639)
        // Stop removes the only task, leaving an empty JSON array. The sync sends both latitudes
        // as text in insertion order, then deletes the rows.
        bridge.initLocationTracking("stop", "task-stop", "staff-2")
        assertEquals("[]", AppPreference.taskArray)
        awaitApiCalls()
        assertEquals(listOf("22.5726", "22.5736"), api.points("task-stop").map { it["lat"] })
        assertEquals(0, dao.getLocationData("task-stop").size)
    }

    @Test
    fun stopWithNoTaskTrackedStillSyncsTheStoredPoints() {
        // The row is written directly and no task is saved, so stop must sync by task id alone.
        dao.insertLocationData(LocationModel(taskId = "task-left", staffId = "staff-9", latitude = 22.5726,
            longitude = 88.3639, time = "17-12-2026 10:00:00", alt = 12.0))
        AppPreference.taskArray = ""
        launchWithPermission().bridge().initLocationTracking("stop", "task-left", "staff-9")
        awaitApiCalls()
        assertEquals(listOf("22.5726"), api.points("task-left").map { it["lat"] })
        assertEquals(0, dao.getLocationData("task-left").size)
    }

    @Test
    fun aDestroyedServiceStoresNoMoreFixes() {
        launchWithPermission().bridge().initLocationTracking("start", "task-ended", "staff-10")
        runStartedService()
        // A repeated start command still stores one row per fix. After destroy, the second fix
        // adds nothing.
        service!!.startCommand(0, 2)
        fix(22.5726, 88.3639)
        service!!.destroy()
        service = null
        fix(22.5736, 88.3639)
        assertEquals(1, dao.getLocationData("task-ended").size)
    }

    @Test
    fun aFixUnderOneMetreFromTheLastPointIsNotStored() {
        val bridge = launchWithPermission().bridge()
        bridge.initLocationTracking("start", "task-metre", "staff-3")
        runStartedService()
        fix(22.5726, 88.3639)
        // 0.000005 degrees of latitude is about 0.56 m from the last stored point, so it is
        // dropped. Then 22.57261 is 0.00001 degrees, about 1.1 m, so it is stored.
        fix(22.572605, 88.3639)
        assertEquals(1, dao.getLocationData("task-metre").size)
        fix(22.57261, 88.3639)
        assertEquals(2, dao.getLocationData("task-metre").size)
    }

    @Test
    fun twoTasksTrackedAtOnceEachGetTheirPoints() {
        val bridge = launchWithPermission().bridge()
        bridge.initLocationTracking("start", "task-a", "staff-4")
        // Both tasks are saved before the service starts, so one fix yields one row for each, each
        // with its own staff id.
        bridge.initLocationTracking("start", "task-b", "staff-5")
        runStartedService()
        fix(22.5726, 88.3639)
        assertEquals(1, dao.getLocationData("task-a").size)
        assertEquals("staff-5", dao.getLocationData("task-b").single().staffId)
    }

    @Test
    fun withNoSavedTaskTheServiceStopsItself() {
        launchWithPermission().bridge().initLocationTracking("start", "task-none", "staff-6")
        val running = runStartedService()
        // With no saved task, the next fix makes the service stop itself rather than store
        // anything.
        AppPreference.taskArray = ""
        fix(22.5726, 88.3639)
        assertTrue(shadowOf(running).isStoppedBySelf)
    }

    @Test
    fun aFailedSyncKeepsThePoints() {
        val bridge = launchWithPermission().bridge()
        // The first stop, with an empty staff id, leaves the point stored. The second stop, sent
        // after the api stub is stopped, leaves it stored too.
        bridge.initLocationTracking("start", "task-kept", "")
        runStartedService()
        fix(22.5726, 88.3639)
        bridge.initLocationTracking("stop", "task-kept", "")
        awaitApiCalls()
        assertEquals(1, dao.getLocationData("task-kept").size)
        api.stop()
        bridge.initLocationTracking("stop", "task-kept", "staff-7")
        awaitApiCalls()
        assertEquals(1, dao.getLocationData("task-kept").size)
    }

    @Test
    fun withoutPermissionTrackingAsksAndStartsOnceGranted() {
        // Location is refused at launch. Starting then asks again with code 14 and starts no
        // service until the permission is granted.
        val activity = launchMainActivity()
        activity.answerPermissions(granted = false)
        activity.bridge().initLocationTracking("start", "task-ask", "staff-8")
        assertEquals(14, shadowOf(activity).lastRequestedPermission.requestCode)
        assertNull(shadowOf(app).nextStartedService)
        activity.answerPermissions(granted = true)
        runStartedService()
    }
}
