/*
 * Checks under Robolectric that R.style.Theme_Qcommerceandroid and R.xml.network_security_config
 * resolve to those resource names in the app's package, and that R.color.black is the opaque ARGB
 * value 0xFF000000.
 */
package com.dravaza.q_commerce_android

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun handWrittenRIdsNameTheLinkedResources() {
        val app = RuntimeEnvironment.getApplication()
        val res = app.resources
        assertEquals("com.dravaza.q_commerce_android:style/Theme.Qcommerceandroid", res.getResourceName(R.style.Theme_Qcommerceandroid))
        assertEquals("com.dravaza.q_commerce_android:xml/network_security_config", res.getResourceName(R.xml.network_security_config))
        assertEquals(0xFF000000.toInt(), app.getColor(R.color.black))
    }
}
