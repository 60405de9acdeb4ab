/*
 * Signs in and stores a maintenance window running from one hour ago to one hour ahead, under the
 * preference key the app reads. It then selects the member tab of MainContainerActivity and checks
 * that MaintainActivity is started. Finally it builds that activity from the started intent and
 * checks that it shows the stored description.
 */
package com.dravaza.q_commerce_android

import android.content.Context
import android.os.Looper
import android.widget.TextView
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MaintainActivityTest : AppTest() {
    @Test
    fun memberPageOpensTheMaintenanceScreenWithItsMessage() {
        signIn()
        // The maintenance entry as the remote-config service stores it, with a window around now.
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm")
        val now = System.currentTimeMillis()
        val data = mapOf("underConstruction" to true, "underConstructionDescription" to "系統維護中",
            "underConstructionPeriodStart" to format.format(Date(now - 3600_000)), "underConstructionPeriodEnd" to format.format(Date(now + 3600_000)))
        // commit() writes at once, so the activity built next already sees the entry.
        app.getSharedPreferences("JSPAPP_PREF", Context.MODE_PRIVATE).edit()
            .putString("MAINENANCE_KEY", Gson().toJson(mapOf("code" to "200", "data" to data))).commit()
        val page = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()
        // Clears the activities started during setup, so the next started activity is the one
        // caused by selecting the tab.
        shadowOf(app).clearNextStartedActivities()
        page.findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.tab_member
        // Runs the tasks that selecting the tab posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MaintainActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(MaintainActivity::class.java, intent).setup().get()
        assertEquals("系統維護中", screen.findViewById<TextView>(R.id.txt_message).text.toString())
    }
}
