/*
 * Feeds data messages and a new token straight into FCMService. An order message must post one
 * notification whose tap opens MainContainerActivity on that order, send reloadOrder on the global
 * broadcast, and send refreshInfo on the index broadcast. A refreshed token must be stored and
 * registered with the server once signed in. After the launch activity stops, the app counts as in
 * the background and no index refresh is sent.
 */
package com.dravaza.q_commerce_android.utils

import android.app.NotificationManager
import android.os.Looper
import androidx.startup.InitializationProvider
import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.utils.stores.SystemInfoManager
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.dravaza.q_commerce_android.views.launch.LaunchActivity
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCMServiceTest : AppTest() {
    private fun service() = Robolectric.buildService(FCMService::class.java).create().get()
    /**
     * The data map is wrapped into a RemoteMessage with no notification part.
     */
    private fun receive(data: Map<String, String>) = service().onMessageReceived(RemoteMessage("sender", data.toMutableMap(), null))
    /**
     * single() fails unless exactly one notification is showing.
     */
    private fun shownNotification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    private fun broadcastMethods(action: String) =
        shadowOf(app).broadcastIntents.filter { it.action == action }.map { it.getStringExtra("method") }

    @Test
    fun orderMessagePostsANotificationOpeningTrackingAndReloadsOrders() {
        receive(mapOf("sfcc_transaction_no" to "T1001", "title" to "訂單配送中", "body" to "您的訂單已出貨"))
        val tap = shadowOf(shownNotification().contentIntent).savedIntent
        assertEquals(MainContainerActivity::class.java.name, tap.component!!.className)
        assertEquals("NOTIFY_OPEN_ORDER", tap.action)
        assertEquals("T1001", tap.getStringExtra("tranNo"))
        val reload = shadowOf(app).broadcastIntents.single { it.action == "com.qcommerce.global.broadcast" }
        assertEquals("reloadOrder", reload.getStringExtra("method"))
        assertEquals("T1001", reload.getStringExtra("tranNo"))
        assertEquals(listOf("refreshInfo"), broadcastMethods("com.qcommerce.index.broadcast"))
        receive(mapOf("sfcc_transaction_no" to "T1002", "title" to "訂單已送達"))
        // single() still finds one notification, so the second order message must replace the
        // first rather than add another.
        assertEquals("T1002", shadowOf(shownNotification().contentIntent).savedIntent.getStringExtra("tranNo"))
    }

    @Test
    fun aRefreshedTokenIsStoredAndRegistered() {
        signIn()
        service().onNewToken("refreshed-token")
        assertEquals("refreshed-token", UserInfoManager.getInstance().getFCMToken(app))
        // Registration reaches the server over the network off the main thread, so the test waits
        // for it.
        waitUntil { server.notifyRegistrations.any { it["token"].asString == "refreshed-token" } }
    }

    @Test
    fun inTheBackgroundTheHomePageIsNotRefreshed() {
        // Runs the androidx startup initializers so that the process lifecycle is tracked.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        assertEquals("foreground", SystemInfoManager.getInstance().getLifecycle(app))
        launch.pause().stop()
        // Idles one second, past the delay before a stopped process counts as in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("background", SystemInfoManager.getInstance().getLifecycle(app))
        receive(mapOf("sfcc_transaction_no" to "T1001"))
        // In the background, an order message sends no refreshInfo on the index broadcast.
        assertTrue(broadcastMethods("com.qcommerce.index.broadcast").isEmpty())
    }
}
