/*
 * Tests the invite-friends pages reached from the member tab. It covers the referral code and its
 * copy to the clipboard, the invite list and its totals, and refusals that arrive after the screen
 * closes. openInvitePage signs in, picks the member tab, taps the invite cell and waits for the
 * code text. openInviteList then taps the record row and waits until the list either shows the
 * empty state or has rows. register() posts straight to the server's sign-up endpoint with OkHttp,
 * so a second member exists without the sign-up screens. Some tests restart the server from an
 * edited copy of the seed file.
 */
package com.dravaza.q_commerce_android.views.mgm

import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.stubs.server.ApiServer
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InviteFragmentTest : AppTest() {
    /** Member page → invite friends, as a user reaches it. */
    private fun openInvitePage(mobile: String = MEMBER_MOBILE): MainContainerActivity {
        signIn(mobile)
        val page = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()
        page.findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.tab_member
        // Idles so the tab change and the page it shows are done before the invite cell is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        page.findViewById<View>(R.id.cell_invite).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        waitUntil { page.findViewById<TextView>(R.id.inviteCodeText).text.isNotEmpty() }
        return page
    }

    /**
     * Lays the view out at 1080 by 1920 so a RecyclerView inside binds its rows before lookups.
     * apply returns the view itself.
     */
    private fun MainContainerActivity.list(id: Int) = findViewById<View>(id).apply {
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /** Invite page → its record row → the invite list, once the server's answer is shown. */
    private fun openInviteList(): MainContainerActivity {
        val page = openInvitePage()
        page.list(R.id.table_invite).findViewById<View>(R.id.ll_invite_record).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Either outcome ends the wait, since the empty state and a filled list are both valid
        // answers here.
        waitUntil { page.findViewById<View>(R.id.empty_state)?.isShown == true ||
            (page.findViewById<RecyclerView>(R.id.table_invite_list)?.adapter?.itemCount ?: 0) > 0 }
        return page
    }

    private fun MainContainerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun register(mobile: String, inviteCode: String = "") {
        val body = """{"login":"$mobile","password":"Passw0rd1","name":"陳大文","shareprofileflag":"1","invite_code":"$inviteCode"}"""
        // execute().close() waits for the answer and releases it without reading the body.
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "v1/qc-site/Api-ocaRegister")
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().close()
    }

    @Test
    fun referralCodeShowsAndCopies() {
        val page = openInvitePage()
        val code = page.text(R.id.inviteCodeText)
        // The shown code must equal what the server returns for the current session.
        assertEquals(ApiService(app).getMGMInviteCode().execute().body()!!.data.referralCode, code)
        page.findViewById<View>(R.id.copyButton).performClick()
        assertEquals(code, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // The copied code is also what Constants stores as the member's own code.
        assertEquals(code, Constants.getSelfInviteCode(app))
    }

    @Test
    fun theNextMemberSignedInOnThePhoneGetsTheirOwnCode() {
        val first = openInvitePage()
        val firstCode = first.text(R.id.inviteCodeText)
        // Back to the member page, then logout through its confirm dialog.
        first.findViewById<View>(R.id.btn_back).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        first.findViewById<View>(R.id.cell_logout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_confirm).performClick()
        waitUntil { first.isFinishing }
        // The second member is registered after the first session ends, then signed in on the same
        // app.
        register("0987654321")
        val code = openInvitePage("0987654321").text(R.id.inviteCodeText)
        // A code kept from the first member would fail both checks.
        assertNotEquals(firstCode, code)
        assertEquals(ApiService(app).getMGMInviteCode().execute().body()!!.data.referralCode, code)
    }

    @Test
    fun inviteListShowsTheInvitedMember() {
        // A seed where a friend signed up with the member's code and has a delivered order.
        server.stop()
        // Reads the seed file from the working directory.
        val seed = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject
        val members = seed.getAsJsonArray("members")
        // Gives the first member the fixed code FRND23 so the added friend can name it in
        // referredBy.
        members[0].asJsonObject.addProperty("referralCode", "FRND23")
        members.add(JsonParser.parseString("""{"mobile":"0987654321","name":"陳大文","referredBy":"FRND23",
            "orders":[{"no":"Q25000001","minutesAgo":60,"status":30,"store":"101","items":{"P1001":1}}]}"""))
        val data = File.createTempFile("data", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
        // The new server, started from the edited copy, replaces server for the rest of the test.
        server = ApiServer(data).start().pointApp()

        val page = openInviteList()
        // The list shows one successful invite with a total of 100.
        assertEquals(listOf("1", "100"), listOf(page.text(R.id.mgm_invite_success), page.text(R.id.mgm_reward_total)))
        val row = page.list(R.id.table_invite_list)
        // The name 陳大文 shows as 陳OO. The mobile 0987654321 shows as 0987***321, keeping its first
        // four and last three digits.
        assertEquals(listOf("陳OO", "0987***321", "+100"),
            listOf(R.id.invite_name_value, R.id.invite_accout_title_value, R.id.reward_value).map { row.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.invite_status_success).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.empty_state).visibility)
    }

    @Test
    fun friendWithoutADeliveredOrderLeavesTheEmptyState() {
        signIn()
        // The friend uses the member's real code but places no order.
        register("0987654321", ApiService(app).getMGMInviteCode().execute().body()!!.data.referralCode)
        val page = openInviteList()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.empty_state).visibility)
    }

    @Test
    fun refusalsAfterTheScreenClosedAreDropped() {
        signIn()
        val screen = Robolectric.buildActivity(MainContainerActivity::class.java).setup()
        val page = screen.get()
        page.findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.tab_member
        shadowOf(Looper.getMainLooper()).idle()
        // Lets the member tab's own calls finish first, so the holds below catch only the invite
        // page's requests.
        waitForCalls()
        // The session ends on the server (signed out elsewhere): the code and the invite list are refused.
        ApiService(app).logoutAPI(UserInfoManager.getInstance().getAccessToken(app)!!).execute()
        // Both answers are held before the taps, so neither can arrive while the screen is still
        // open.
        val answers = listOf(server.hold("v1/qc/oms/mgm/get-referral-code"), server.hold("v1/qc/oms/mgm/statistics-rewards"))
        page.findViewById<View>(R.id.cell_invite).performClick()
        // Commits the page change at once so the record row exists for the next lookup.
        page.supportFragmentManager.executePendingTransactions()
        page.list(R.id.table_invite).findViewById<View>(R.id.ll_invite_record).performClick()
        page.supportFragmentManager.executePendingTransactions()
        // Destroyed before the refusals are released. There is no assertion; delivering them must
        // simply not fail.
        screen.pause().stop().destroy()
        answers.forEach { it.countDown() }
        waitForCalls()
    }
}
