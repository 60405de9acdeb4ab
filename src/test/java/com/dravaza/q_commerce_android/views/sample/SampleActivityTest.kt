/*
 * Checks SampleActivity's text view. It should show the first city from the server, and the button
 * should replace that text. An empty city list should leave the text empty.
 */
package com.dravaza.q_commerce_android.views.sample

import android.os.Looper
import android.widget.TextView
import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.stubs.server.ApiServer
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SampleActivityTest : AppTest() {
    @Test
    fun showsTheServersFirstCityAndTheButtonUpdatesTheText() {
        val activity = Robolectric.buildActivity(SampleActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.showText)
        waitUntil { text.text.isNotEmpty() }
        assertEquals("台北市", text.text.toString())
        activity.findViewById<TextView>(R.id.testBtn).performClick()
        assertEquals("測試一下更新", text.text.toString())
    }

    @Test
    fun anEmptyCityListLeavesTheTextEmpty() {
        server.stop()
        val data = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject.apply { add("cities", JsonArray()) }
        // Restarts the server from a copy of the seed whose cities array is empty.
        server = ApiServer(File.createTempFile("data", ".json").apply { deleteOnExit(); writeText(data.toString()) }).start().pointApp()
        val activity = Robolectric.buildActivity(SampleActivity::class.java).setup().get()
        val main = shadowOf(Looper.getMainLooper())
        // Sleeps in 20 ms steps, up to 250 times (about 5 s), while the main looper is idle. The
        // loop ends once the answer is posted, and main.idle() then runs it.
        for (i in 1..250) if (main.isIdle) Thread.sleep(20) // until the answer is posted to the main thread
        main.idle()
        assertEquals("", activity.findViewById<TextView>(R.id.showText).text.toString())
    }
}
