/*
 * Checks the member tab of MainContainerActivity. It verifies the signed-in member's name, masked
 * phone, points and ticket count. It also checks that logout finishes the screen, opens
 * LoginActivity and ends the session on the server. openMemberPage signs in, builds the activity,
 * picks the member tab and idles the main looper so the page is attached before lookups.
 */
package com.dravaza.q_commerce_android.views.member

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.dravaza.q_commerce_android.views.login.LoginActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MemberFragmentTest : AppTest() {
    private fun openMemberPage(): MainContainerActivity {
        signIn()
        val activity = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.tab_member
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun MainContainerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheSignedInMember() {
        val page = openMemberPage()
        // All four texts are read only after the ticket count becomes visible.
        waitUntil { page.findViewById<View>(R.id.txt_ticket_count).visibility == View.VISIBLE }
        // The phone is masked, keeping its first four and last three digits.
        assertEquals(listOf("王小明", "0912***678", "120", "1"),
            listOf(R.id.txt_name, R.id.txt_phone, R.id.txt_point, R.id.txt_ticket_count).map { page.text(it) })
        // The maintenance info lists the member among the Open Point test accounts.
        waitUntil { (page.supportFragmentManager.findFragmentByTag("MEMBER") as MemberFragment).checkIsTestAccount() }
    }

    @Test
    fun logoutEndsTheSessionAndOpensSignIn() {
        val page = openMemberPage()
        val user = UserInfoManager.getInstance()
        // The token and cookie are saved before logout so they can be put back afterwards.
        val token = user.getToken(app)!!
        val cookie = user.getCookie(app)!!
        page.findViewById<View>(R.id.cell_logout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_confirm).performClick()
        waitUntil { page.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        // With the old credentials restored, the profile call answers 401. This shows the session
        // ended on the server, not only in the app.
        user.saveToken(app, token)
        user.saveCookie(app, cookie)
        assertEquals("401", ApiService(app).memberProfileAPI().execute().body()!!.code)
    }
}
