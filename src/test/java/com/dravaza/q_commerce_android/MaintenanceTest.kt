package com.dravaza.q_commerce_android

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import com.dravaza.q_commerce_android.views.launch.LaunchActivity
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MaintenanceTest : AppTest() {
    /**
     * Builds the stored value in the same shape as the app's maintenance entry, with the window
     * times formatted to the minute.
     */
    private fun window(fromMs: Long, toMs: Long): String {
        val f = SimpleDateFormat("yyyy/MM/dd HH:mm")
        val data = mapOf("underConstruction" to true, "underConstructionDescription" to "系統維護中",
            "underConstructionPeriodStart" to f.format(Date(fromMs)), "underConstructionPeriodEnd" to f.format(Date(toMs)),
            "affiliateCookieLifetime" to 30, "showOpPoint" to true, "opTestEnableAccounts" to listOf<String>())
        return Gson().toJson(mapOf("code" to "200", "reason" to "", "data" to data))
    }

    /** Runs the fetch and the service's check, 2 s later, until the service starts a screen. */
    private fun nextScreen() = waitUntil {
        // Each round moves the main looper clock on by 2 seconds, so the service's delayed check
        // gets a chance to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shadowOf(app).peekNextStartedActivity() != null
    }.let { shadowOf(app).nextStartedActivity.also { shadowOf(app).clearNextStartedActivities() } }

    @Test
    fun windowOpensMaintenanceAndItsEndReturnsToLaunch() {
        val now = System.currentTimeMillis()
        server.setRemoteConfig("jsp_maintenance", window(now - 3_600_000, now + 3_600_000))
        // The frequency is sent as the string "3600" and must be stored as the int 3600.
        server.setRemoteConfig(Constants.FRC_MGM_FREQUENCY_KEY, "3600")
        Robolectric.buildService(MaintenanceRemoteConfigService::class.java).create().startCommand(0, 1)
        val maintain = nextScreen()
        assertEquals(MaintainActivity::class.java.name, maintain.component!!.className)
        assertEquals("系統維護中", maintain.getStringExtra("message"))
        val pref = app.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE)
        assertEquals(3600, pref.getInt(Constants.PREF_MGM_FREQUENCY_KEY, 0))
        assertTrue(pref.getString(Constants.PREF_MGM_GUIDE_CONTENT_KEY, "")!!.contains("indexZoneB"))

        // The return to launch is expected only while MaintainActivity is shown, so this sets it
        // as the top activity of the running task.
        val top = ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(app, MaintainActivity::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(top))
        // A window from two hours ago to one hour ago has ended, so maintenance is over.
        server.setRemoteConfig("jsp_maintenance", window(now - 7_200_000, now - 3_600_000))
        // A fresh fetch delivers the ended window to the service.
        Firebase.remoteConfig.fetch()
        assertEquals(LaunchActivity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun aValueThatIsNotJsonIsKeptAndStartsNoScreen() {
        server.setRemoteConfig("jsp_maintenance", "off")
        Robolectric.buildService(MaintenanceRemoteConfigService::class.java).create().startCommand(0, 1)
        val pref = app.getSharedPreferences("JSPAPP_PREF", Context.MODE_PRIVATE)
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // The raw string "off" must be kept under the same key that valid JSON is stored
            // under.
            pref.getString("MAINENANCE_KEY", null) == "off"
        }
        assertNull(shadowOf(app).peekNextStartedActivity())
    }
}
