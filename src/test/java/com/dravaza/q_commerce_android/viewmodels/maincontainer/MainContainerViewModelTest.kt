/*
 * Checks that starting the main container activity for a signed-in member registers the Firebase
 * messaging token with the stub server, together with the stored uuid, and saves the token
 * locally. It also checks that a result for the phone-state permission request, even a denial,
 * sends the registration again with whatever token is stored at that moment.
 */
package com.dravaza.q_commerce_android.viewmodels.maincontainer

import android.Manifest
import android.content.pm.PackageManager
import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainContainerViewModelTest : AppTest() {
    private val user = UserInfoManager.getInstance()

    @Test
    fun tokenIsRegisteredAtStartAndAgainAfterThePhoneStateAnswer() {
        signIn()
        val activity = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()
        waitUntil { server.notifyRegistrations.isNotEmpty() }
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, user.getFCMToken(app))
        // single() also requires that exactly one registration has been recorded so far.
        val registration = server.notifyRegistrations.single()
        assertEquals(token, registration["token"].asString)
        assertEquals(user.getUuid(app), registration["uuid"].asString)

        user.saveFCMToken(app, "refreshed-token")
        // The result is delivered with MainContainerViewModel.PERMISSION_ID; the token stored just
        // above must be the one sent next.
        activity.onRequestPermissionsResult(MainContainerViewModel.PERMISSION_ID,
            arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { server.notifyRegistrations.single()["token"].asString == "refreshed-token" }
    }
}
