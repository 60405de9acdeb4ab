/*
 * Drives the main container activity under Robolectric with a shadowed location manager and checks
 * how a guest's position is obtained and stored through UserInfoManager. Providers and granted
 * permissions are arranged before the activity is built, and the saved latitude/longitude pair is
 * then read back. The cases are a granted permission with a last known fix, GPS turned on only
 * after startup, a second activity after the first was destroyed, and a denied request that stores
 * a fixed fallback pair.
 */
package com.dravaza.q_commerce_android.utils.location

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.views.MainContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home page of a guest (the server then answers no location of its own) asks for the location. */
@RunWith(RobolectricTestRunner::class)
class GHWLocationHandleTest : AppTest() {
    private val gps = LocationManager.GPS_PROVIDER
    /**
     * A getter, so the shadow is fetched again on each access instead of being held from
     * construction.
     */
    private val locationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val locationPermissions = listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    @Before
    fun gpsOn() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(gps, true)
    }

    /**
     * The !! makes a test fail here when nothing was saved, instead of comparing against null.
     */
    private fun savedLocation() = UserInfoManager.getInstance().getCurrentLocation(app)!!.let { it.latitude to it.longitude }

    @Test
    fun withPermissionTheLastGpsFixIsSaved() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(gps, Location(gps).apply { latitude = 25.0478; longitude = 121.517 })
        val home = Robolectric.buildActivity(MainContainerActivity::class.java).setup()
        assertEquals(25.0478 to 121.517, savedLocation())
        home.destroy()
        // After destroy, no location update listener may remain registered with the manager.
        assertTrue(locationManager.locationUpdateListeners.isEmpty())
    }

    @Test
    fun gpsSwitchedOnLaterStillAsksForThePermission() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) // no notification request pending
        locationManager.setProviderEnabled(gps, false)
        val home = Robolectric.buildActivity(MainContainerActivity::class.java).setup()
        locationManager.setProviderEnabled(gps, true)
        // The stop, restart and resume cycle lets the activity see the provider that is now
        // enabled, and the request must then list coarse before fine.
        home.pause().stop().restart().resume()
        assertEquals(locationPermissions, shadowOf(home.get()).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun aLaterHomePageGetsThePermissionRequest() {
        // The first activity is destroyed right after setup, before any answer, and the second
        // must still make its own request.
        Robolectric.buildActivity(MainContainerActivity::class.java).setup().destroy()
        val home = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()
        assertEquals(locationPermissions, shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun deniedPermissionSavesTheFallback() {
        val activity = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // Every requested permission is answered as denied, using the request code the activity
        // itself chose.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(25.04 to 121.51, savedLocation())
    }
}
