/*
 * Exercises RegistViewModel's two-step registration by feeding field values through onDataChange
 * and calling goNext with a callback that receives a flow state, a message and a back state. Step
 * one checks the password pair. Step two checks name, birth date, ID number, e-mail and terms
 * consent in a fixed order. Fields keep their values in the view model between calls, so each
 * assertion supplies only the field that the previous one complained about. Once every check
 * passes, the request goes to the stub server, which answers asynchronously, so those tests wait
 * for the callback.
 */
package com.dravaza.q_commerce_android.viewmodels.login

import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.stubs.server.ApiServer
import com.dravaza.q_commerce_android.viewmodels.login.RegistViewModel.BackState
import com.dravaza.q_commerce_android.viewmodels.login.RegistViewModel.RegistDataFields
import com.dravaza.q_commerce_android.viewmodels.login.RegistViewModel.RegistFlowState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistViewModelTest : AppTest() {
    private val vm = RegistViewModel(app)
    /**
     * Holds the latest non-progress callback, and next resets it before each call.
     */
    private var last: Triple<RegistFlowState, String?, BackState?>? = null

    private fun next(step: Int, vararg fields: Pair<RegistDataFields, String>): Triple<RegistFlowState, String?, BackState?>? {
        fields.forEach { (field, value) -> vm.onDataChange(field, value) }
        last = null
        // Progress states are skipped so that only the outcome is kept. When validation fails
        // synchronously, last is set before goNext returns; otherwise it stays null until the
        // server answers, and the caller must wait.
        vm.goNext(step) { state, title, back -> if (state != RegistFlowState.SHOW_PROGRESS && state != RegistFlowState.DISMISS_PROGRESS) last = Triple(state, title, back) }
        return last
    }

    private fun reason(step: Int, vararg fields: Pair<RegistDataFields, String>) = next(step, *fields)?.second

    @Test
    fun stepOneNeedsTwoEqualPasswordsOfTheRule() {
        assertEquals("兩次密碼輸入不同", reason(1, RegistDataFields.PASSWORD to "Abc12345", RegistDataFields.CONFIRM_PASSWORD to "Abc12346"))
        // Each password breaks one part of the rule: no upper case, no lower case, no digit, too
        // short, or a symbol. All of them must give the same message.
        for (weak in listOf("abc12345", "ABC12345", "Abcdefgh", "Abc1234", "Abc1234!")) {
            assertEquals(weak, "密碼格式錯誤，英文字母大小寫加上數字，例AAbbcc123456共8-12位英數字",
                reason(1, RegistDataFields.PASSWORD to weak, RegistDataFields.CONFIRM_PASSWORD to weak))
        }
        assertEquals(RegistFlowState.GO_STEP_TWO, next(1, RegistDataFields.PASSWORD to "Abc12345", RegistDataFields.CONFIRM_PASSWORD to "Abc12345")!!.first)
    }

    @Test
    fun stepTwoChecksInTurnThenTheServerRefusesAKnownMobile() {
        // The stub server answers a registration for MEMBER_MOBILE with the rejection asserted at
        // the end.
        vm.setMainAccount(MEMBER_MOBILE)
        vm.onDataChange(RegistDataFields.PASSWORD, "Abc12345")
        assertEquals("請輸入姓名", reason(2))
        assertEquals("請選擇生日", reason(2, RegistDataFields.NAME to "王小明"))
        val badId = "請輸入正確的身分證字號/居留證號碼"
        // a citizen's number, and the two forms of a resident's, each with a wrong check digit
        for (id in listOf("A123456788", "AB12345676", "A800000015", "A12345678", "1123456789")) {
            assertEquals(id, badId, reason(2, RegistDataFields.BIRTH to "2000-05-06", RegistDataFields.TWID to id))
        }
        // These IDs, one of them with a lower-case letter, pass the ID check and so reach the
        // e-mail check, which must reject this address.
        for (id in listOf("A123456789", "a123456789", "AB12345677", "A800000014")) {
            assertEquals(id, "請輸入正確的電子信箱", reason(2, RegistDataFields.TWID to id, RegistDataFields.EMAIL to "ming@example"))
        }
        assertEquals("您需同意使用者條款才可進行註冊。", reason(2, RegistDataFields.EMAIL to "ming@example.com"))
        // After onClickShare, the consent message no longer appears, every check passes and the
        // request goes to the server.
        vm.onClickShare()
        next(2)
        waitUntil { last != null }
        assertEquals(Triple(RegistFlowState.REJECT, "此手機號碼已註冊，請直接登入", BackState.ROOT), last)
    }

    @Test
    fun registrationAnsweredWithAnErrorStatusEndsTheProgressWithAnAlert() {
        System.setProperty(ApiServer.BASE_PROPERTY, server.baseUrl + "down/") // every path answers 404
        vm.setMainAccount("0987654321")
        vm.onClickShare()
        val states = mutableListOf<RegistFlowState>()
        listOf(RegistDataFields.PASSWORD to "Abc12345", RegistDataFields.NAME to "王小明", RegistDataFields.BIRTH to "2000-05-06")
            .forEach { (field, value) -> vm.onDataChange(field, value) }
        vm.goNext(2) { state, _, _ -> states += state }
        // The test waits for three callbacks because the reject arrives only after the
        // asynchronous failure.
        waitUntil { states.size == 3 }
        assertEquals(listOf(RegistFlowState.SHOW_PROGRESS, RegistFlowState.DISMISS_PROGRESS, RegistFlowState.REJECT), states)
    }
}
