/*
 * Drives LoginActivity's tagged fragments against the local ApiServer: PASSWORD, FORGOT, OTPAUTH
 * and REGIST. It covers sign-in with the code the server sent, sign-up, password reset, and the
 * alerts and progress dialog when requests fail or answer late. Codes are never typed as fixed
 * values; they are read back from server.lastCode for the mobile in use. page() idles the main
 * looper before each lookup so committed fragment changes have run. alert() reads only the newest
 * dialog, so a check sees only the most recent alert.
 */
package com.dravaza.q_commerce_android.views.login

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.Calendar
import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.stubs.server.ApiServer
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.views.MainContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : AppTest() {
    /**
     * Built on first use and kept for the whole test. pause, stop, destroy and recreate therefore
     * act on the same activity the pages came from.
     */
    private val screen by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup() }
    private val activity get() = screen.get()

    private fun page(tag: String): View {
        // Without this idle, a page shown by the last click is not yet found by its tag, and the
        // !! throws.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }
    private fun type(root: View, id: Int, text: String) = root.findViewById<TextView>(id).setText(text)
    private fun click(root: View, id: Int) = root.findViewById<View>(id).performClick()
    /**
     * Null when no dialog was shown or the dialog has no text_content view.
     */
    private fun alert(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.text_content)?.text?.toString()
    private fun waitForAlert(text: String) = waitUntil { alert() == text }
    /**
     * Puts one character in each of the six boxes. A code shorter than six characters throws on
     * code[i].
     */
    private fun typeCode(root: View, code: String) = listOf(R.id.edit_opt_1, R.id.edit_opt_2, R.id.edit_opt_3,
        R.id.edit_opt_4, R.id.edit_opt_5, R.id.edit_opt_6).forEachIndexed { i, id -> type(root, id, code[i].toString()) }

    /** Sign-in page: asks for a code, then signs in with the password and the code made of the one the server sent. */
    private fun signInWith(mobile: String, password: String, code: (String) -> String = { it }) {
        val p = page("PASSWORD")
        type(p, R.id.edit_account, mobile)
        click(p, R.id.btn_sendCode)
        // Waits for the button to disable before reading lastCode, whose !! would throw if the
        // server held no code for that mobile yet.
        waitUntil { !p.findViewById<View>(R.id.btn_sendCode).isEnabled }
        type(p, R.id.edit_password, password)
        // code maps the sent code to the one typed. The default types it unchanged.
        type(p, R.id.edit_sendCode, code(server.lastCode(mobile)!!))
        click(p, R.id.frame_next)
    }

    /** The reset page from sign-in: the member's mobile, then the new password twice (the code is asked for on Next). */
    private fun forgotWithNewPassword(): View {
        type(page("PASSWORD"), R.id.edit_account, MEMBER_MOBILE)
        click(page("PASSWORD"), R.id.txt_forgot)
        val f = page("FORGOT")
        click(f, R.id.frame_next)
        type(f, R.id.edit_forgot_password, "Reset1234")
        type(f, R.id.edit_forgot_password_confirm, "Reset1234")
        // Returned before the code step, so each test can make that request succeed, fail, hang or
        // get an error status.
        return f
    }

    /**
     * peek, not next, leaves the started activity in the queue, so opened() can be polled many
     * times.
     */
    private fun opened() = shadowOf(activity).peekNextStartedActivity()?.component?.className

    @Test
    fun signsInWithTheCodeTheServerSent() {
        signInWith(MEMBER_MOBILE, MEMBER_PASSWORD)
        waitUntil { opened() == MainContainerActivity::class.java.name }
        // The login screen closes once the main activity starts, and the stored member data holds
        // the mobile.
        assertTrue(activity.isFinishing)
        assertTrue(UserInfoManager.getInstance().getMemberData(app, false)!!.contains(MEMBER_MOBILE))
    }

    @Test
    fun wrongCodeIsRefusedWithTheServersReason() {
        // Types a code sure to differ from the sent one: 111111 if the server sent 000000, and
        // 000000 otherwise.
        signInWith(MEMBER_MOBILE, MEMBER_PASSWORD) { if (it == "000000") "111111" else "000000" }
        waitForAlert("驗證碼錯誤或已過期")
        assertEquals(null, opened())
    }

    @Test
    fun malformedMobileIsAnsweredByAnAlert() {
        val p = page("PASSWORD")
        // The alert is read right after the click with no wait, so it must come before any server
        // answer.
        type(p, R.id.edit_account, "0812345678")
        click(p, R.id.btn_sendCode)
        assertEquals("手機號碼格式不正確", alert())
    }

    @Test
    fun newUserSignsUpThenSignsIn() {
        val mobile = "0987654321"
        val p = page("PASSWORD")
        type(p, R.id.edit_account, mobile)
        click(p, R.id.txt_register)
        // Both the code and the OTP page must exist before typing.
        waitUntil { server.lastCode(mobile) != null && activity.supportFragmentManager.findFragmentByTag("OTPAUTH")?.view != null }
        val otp = page("OTPAUTH")
        typeCode(otp, server.lastCode(mobile)!!)
        click(otp, R.id.frame_next)
        waitUntil { activity.supportFragmentManager.findFragmentByTag("REGIST")?.view != null }
        val r = page("REGIST")
        assertEquals(mobile, r.findViewById<TextView>(R.id.text_regist_account).text.toString())
        type(r, R.id.edit_regist_password, "Newpass12")
        type(r, R.id.edit_regist_password_confirm, "Newpass12")
        click(r, R.id.frame_next)
        // The first Next on the sign-up page reveals the name and address section.
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.include_regist_name).visibility)
        type(r, R.id.edit_regist_name, "王小明")
        click(r, R.id.text_regist_birthday)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // the latest birthday the picker offers: 16 years back
            assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 16,
                Calendar.getInstance().apply { timeInMillis = datePicker.maxDate }.get(Calendar.YEAR))
            // DatePicker months run from 0, so 4 is the fifth month.
            updateDate(2000, 4, 6)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Repeats the click on every poll until an alert dialog exists, so a click made too early
        // is tried again.
        waitUntil { click(r, R.id.text_regist_city); ShadowAlertDialog.getLatestAlertDialog() != null }
        val cities = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(cities).clickOnItem(0)
        // The district list is a new dialog, so the wait needs a showing dialog that is not the
        // city one.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { it !== cities && it.isShowing } == true }
        val districts = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        shadowOf(districts).clickOnItem(0)
        type(r, R.id.edit_regist_address, "中正路1號")
        click(r, R.id.btn_regist_share)
        click(r, R.id.frame_next)
        // On success the sign-up page is removed, and a plain dialog shows a single TextView with
        // the message.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("REGIST") == null }
        assertTrue(ShadowDialog.getShownDialogs().any {
            it.isShowing && (it.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as? TextView)?.text == "註冊成功，請登入"
        })
        // Signs in as the new account, with a fresh code from the server.
        signInWith(mobile, "Newpass12")
        waitUntil { opened() == MainContainerActivity::class.java.name }
    }

    @Test
    fun resetPasswordThenSignsInWithIt() {
        val f = forgotWithNewPassword()
        // This Next requests the code. After the code is typed, the second Next sends it and the
        // page shows its relogin section.
        click(f, R.id.frame_next)
        waitUntil { server.lastCode(MEMBER_MOBILE) != null }
        typeCode(f, server.lastCode(MEMBER_MOBILE)!!)
        click(f, R.id.frame_next)
        waitUntil { f.findViewById<View>(R.id.constraintLayout2).visibility == View.VISIBLE }
        // Goes back to the sign-in page, where only the new password is used.
        click(f, R.id.frame_relogin)
        signInWith(MEMBER_MOBILE, "Reset1234")
        waitUntil { opened() == MainContainerActivity::class.java.name }
    }

    @Test
    fun resetCodeRequestWithNoServerAlertsAndLetsGoOfTheProgress() {
        val f = forgotWithNewPassword()
        // Stopped after the page is ready, so only the code request fails.
        server.stop()
        click(f, R.id.frame_next)
        waitForAlert("系統異常，請稍後再試")
        // Runs a second of posted main-thread work before the progress dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(!activity.progressDialog!!.isShowing)
    }

    @Test
    fun resetCodeRequestAnsweredWithAnErrorStatusLetsGoOfTheProgress() {
        val f = forgotWithNewPassword()
        // Per the comment on this line, every request under this base gets an error status instead
        // of a refused connection.
        System.setProperty(ApiServer.BASE_PROPERTY, server.baseUrl + "down/") // every path answers 404
        click(f, R.id.frame_next)
        // Each poll moves the main looper on a second, so a delayed close of the progress dialog
        // is reached.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); !activity.progressDialog!!.isShowing }
    }

    /** The answer to a code request arrives after the screen has closed (left, or turned). */
    @Test
    fun codeAnswerAfterTheSignInScreenClosedIsDropped() {
        // The send-code answer is held until countDown(), so the screen can be destroyed while the
        // request is in flight.
        val answer = server.hold("v1/qc-site/Api-ocaSendCode")
        val p = page("PASSWORD")
        type(p, R.id.edit_account, MEMBER_MOBILE)
        click(p, R.id.btn_sendCode)
        // Seeing the progress dialog shows the request has started before the screen is torn down.
        waitUntil { activity.progressDialog?.isShowing == true }
        screen.pause().stop().destroy()
        answer.countDown()
        // There is no assertion. The test checks only that releasing the answer after destroy()
        // and waiting for calls does not fail.
        waitForCalls()
    }

    @Test
    fun codeAnswerAfterTheResetScreenClosedIsDropped() {
        val answer = server.hold("v1/qc-site/Api-ocaSendCode")
        // Same as the sign-in case, through the forgot page's Next. Destruction does not wait for
        // the progress dialog.
        click(forgotWithNewPassword(), R.id.frame_next)
        screen.pause().stop().destroy()
        answer.countDown()
        waitForCalls()
    }

    @Test
    fun signUpFormKeepsTheMobileWhenTheScreenTurns() {
        // goRegist is called directly with a mobile, skipping the code step.
        activity.goRegist("0987654321")
        page("REGIST")
        // recreate() rebuilds the activity as a rotation would. Because activity reads through
        // screen, page() then looks in the new instance.
        screen.recreate()
        assertEquals("0987654321", page("REGIST").findViewById<TextView>(R.id.text_regist_account).text.toString())
    }
}
