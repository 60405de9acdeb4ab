package com.dravaza.q_commerce_android.views.sample

import android.widget.TextView
import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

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
}
