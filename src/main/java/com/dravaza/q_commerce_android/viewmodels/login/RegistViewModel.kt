/*
 * Collects sign-up input for a two-step registration form, checks it locally, and submits it to
 * the registration API. The UI pushes field values in through onDataChange and the setters, which
 * store them in LiveData. goNext with step 1 checks the password pair; with any other step it
 * checks the remaining fields and then calls doRegist. Results reach the caller only through the
 * lambda saved by the latest goNext call, as a RegistFlowState with an optional message and
 * BackState. The city list comes from fetchData, districts from getDistrict, and the chosen IDs
 * from setCityAndDistrict are sent with the registration.
 */
package com.dravaza.q_commerce_android.viewmodels.login

import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns

import androidx.lifecycle.MutableLiveData

import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.handlers.InsiderHandlers
import com.dravaza.q_commerce_android.models.login.CityModel
import com.dravaza.q_commerce_android.models.login.CityRow
import com.dravaza.q_commerce_android.models.login.DistrictModel
import com.dravaza.q_commerce_android.models.login.DistrictRow
import com.dravaza.q_commerce_android.models.login.RegistModel
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.viewmodels.BaseViewModel

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class RegistViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Created on first use, so no API client is built until a request is actually made.
     */
    private val qCommerceApi by lazy { ApiService(application) }

    val mobileLiveData = MutableLiveData<String>()

    val citysLiveData = MutableLiveData<List<CityRow>>()
    val districtLiveData = MutableLiveData<List<DistrictRow>>()
    /**
     * Both toggles start as false rather than null, so onClickShare and onClickPromo can flip them
     * from the first tap.
     */
    val shareSelectLiveData = MutableLiveData<Boolean>(false)
    val promotionSelectLiveData = MutableLiveData<Boolean>(false)

    private val passwordLiveData = MutableLiveData<String>()
    private val passwordConfirmLiveData = MutableLiveData<String>()
    private val nameLiveData = MutableLiveData<String>()
    /**
     * This placeholder doubles as the "no birth date chosen" marker that goNext rejects in step 2.
     */
    val birthLiveData = MutableLiveData("YYYY-MM-DD")
    private val twidLiveData = MutableLiveData<String>()
    private val emailLiveData = MutableLiveData<String>()
    private val addressLiveData = MutableLiveData<String>()
    val cityIdLiveData = MutableLiveData("")
    val cityNameLiveData = MutableLiveData("")
    val districtIdLiveData = MutableLiveData("")
    val districtNameLiveData = MutableLiveData("")
    val cityDisplayLiveData = MutableLiveData<String>()

    /**
     * Only the city list is loaded up front; districts wait until a city is picked.
     */
    override fun fetchData() {
        getCity()
    }

    /**
     * Publishes the district rows and calls callback(true) only when a body arrives with code
     * "200". A missing body, another code, or a failed request neither updates the LiveData nor
     * invokes the callback, so callers cannot rely on ever hearing false.
     */
    fun getDistrict(selectCityId: String, selectCityName: String, callback: (success: Boolean) -> Unit) {
        qCommerceApi.district(selectCityId).enqueue(object : Callback<DistrictModel> {
            override fun onResponse(call: Call<DistrictModel>, response: Response<DistrictModel>) {
                response.body()?.let {
                    if (it.code != "200") {
                        return
                    }
                    districtLiveData.value = it.data.rows
                    callback(true)
                }
            }

            override fun onFailure(call: Call<DistrictModel>, t: Throwable) {
            }
        })
    }

    /**
     * The display text joins the two names with no separator, e.g. "A" and "B" give "AB"; the IDs
     * are what doRegist sends.
     */
    fun setCityAndDistrict(cityId: String, cityName: String, districtId: String, districtName: String) {
        cityIdLiveData.value = cityId
        cityNameLiveData.value = cityName
        districtIdLiveData.value = districtId
        districtNameLiveData.value = districtName
        cityDisplayLiveData.value = "$cityName$districtName"
    }

    fun setMainAccount(account: String) {
        mobileLiveData.value = account
    }

    /**
     * A null value is left as is, so the toggle only works on an already-set Boolean.
     */
    fun onClickShare() {
        shareSelectLiveData.value?.let {
            shareSelectLiveData.value = !it
        }
    }

    fun onClickPromo() {
        promotionSelectLiveData.value?.let {
            promotionSelectLiveData.value = !it
        }
    }

    enum class RegistFlowState {
        GO_STEP_TWO, REJECT, SHOW_PROGRESS, DISMISS_PROGRESS, FINISHED
    }

    enum class BackState {
        ROOT, POPBACK, BACK_STEP_ONE
    }

    /**
     * Assigned by each goNext call and read later by doRegist and its network callbacks, so a
     * response reports to whichever lambda was passed most recently.
     */
    private lateinit var mCallback: (RegistFlowState, String?, BackState?) -> Unit
    fun goNext(currentStep: Int, callback: (RegistFlowState, String?, BackState?) -> Unit) {
        mCallback = callback
        if (currentStep == 1) {
            val mPassword = passwordLiveData.value?: ""
            val mPasswordConfirm = passwordConfirmLiveData.value?: ""
            // Unset fields are read as "", so a field never entered counts as empty.
            if (mPassword == "" || mPasswordConfirm == "") {
                mCallback(RegistFlowState.REJECT, "請輸入密碼", null)
                return
            } else if (mPassword != mPasswordConfirm) {
                mCallback(RegistFlowState.REJECT, "兩次密碼輸入不同", null)
                return
            } else {
                // Requires at least one digit, one lowercase and one uppercase ASCII letter, only
                // letters and digits, and length 8 or more. For example, "Abcdefg1" passes, while
                // "abcdefg1" fails for lack of an uppercase letter.
                val checkPasswordFormat = Regex("^(?=.*?\\d)(?=.*?[a-z])(?=.*?[A-Z])[a-zA-Z0-9]{8,}\$")
                if (!checkPasswordFormat.matches(mPassword)) {
                    mCallback(RegistFlowState.REJECT, "密碼格式錯誤，英文字母大小寫加上數字，例AAbbcc123456共8-12位英數字", null)
                    return
                } else {
                    mCallback(RegistFlowState.GO_STEP_TWO,null, null)
                }
            }
        } else {
            val mPassword = passwordLiveData.value?: ""
            val mName = nameLiveData.value?: ""
            val mBirth = birthLiveData.value?: ""
            val mTwid = twidLiveData.value?: ""
            val mEmail = emailLiveData.value?: ""
            val mAddress = addressLiveData.value?: ""
            // Both checkboxes are sent as "1" or "0" strings; a null toggle counts as unchecked.
            val mPromotionSelect = promotionSelectLiveData.value?: false
            val promotionFlag = if (mPromotionSelect) "1" else "0"
            val mSharePolicy = shareSelectLiveData.value?: false
            val sharedPolicy = if (mSharePolicy) "1" else "0"

            // Checks run in this order and the first failure is the only message reported; ID and
            // email are checked only when non-empty, so both stay optional.
            if (mName == "") {
                mCallback(RegistFlowState.REJECT, "請輸入姓名", null)
                return
            } else if (mBirth == "YYYY-MM-DD") {
                mCallback(RegistFlowState.REJECT, "請選擇生日", null)
                return
            } else if (mTwid != "" && !isValidIDorRCNumber(mTwid)) {
                mCallback(RegistFlowState.REJECT, "請輸入正確的身分證字號/居留證號碼", null)
                return
            } else if (mEmail != "" && !isValidEmail(mEmail)) {
                mCallback(RegistFlowState.REJECT, "請輸入正確的電子信箱", null)
                return
            } else if (sharedPolicy == "0") {
                mCallback(RegistFlowState.REJECT, "您需同意使用者條款才可進行註冊。", null)
                return
            } else {
                doRegist(mName, mEmail, mBirth, mPassword, promotionFlag, sharedPolicy, mTwid, mAddress)
            }
        }
    }


    /**
     * A null value is stored as "", which clears the field for the empty checks in goNext.
     */
    fun onDataChange(fileds: RegistDataFields, value: Any?) {
        when(fileds) {
            RegistDataFields.PASSWORD -> passwordLiveData.value = value?.toString() ?: ""
            RegistDataFields.CONFIRM_PASSWORD -> passwordConfirmLiveData.value = value?.toString() ?: ""
            RegistDataFields.NAME -> nameLiveData.value = value?.toString() ?: ""
            RegistDataFields.BIRTH -> birthLiveData.value = value?.toString() ?: ""
            RegistDataFields.TWID -> twidLiveData.value = value?.toString() ?: ""
            RegistDataFields.EMAIL -> emailLiveData.value = value?.toString() ?: ""
            RegistDataFields.ADDRESS -> addressLiveData.value = value?.toString() ?: ""
            else -> {}
        }
    }

    enum class RegistDataFields {
        PASSWORD, CONFIRM_PASSWORD, NAME, BIRTH, TWID, EMAIL, ADDRESS
    }

    private fun doRegist(
        mName: String,
        mEmail: String,
        mBirth: String,
        mPassword: String,
        promotionFlag: String,
        sharedPolicy: String,
        mTwid: String,
        mAddress: String
    ) {
        // Progress is shown before the request starts. Error paths send DISMISS_PROGRESS before
        // REJECT, while the success path sends FINISHED without it.
        mCallback(RegistFlowState.SHOW_PROGRESS, null, null)
        qCommerceApi.registAPI(
            mobileLiveData.value?: "",
            mName,
            mEmail,
            mBirth,
            mPassword,
            promotionFlag,
            sharedPolicy,
            mTwid,
            cityIdLiveData.value?: "",
            districtIdLiveData.value?: "",
            mAddress
        ).enqueue(object : Callback<RegistModel> {
            override fun onResponse(call: Call<RegistModel>, response: Response<RegistModel>) {
                // Retrofit calls onResponse on the Android main thread, which setting LiveData
                // values and calling UI code here relies on.
                response.body()?.let {
                    // On success, the sign-up event, FINISHED with the server reason, the
                    // analytics event and the new-user save all run in this order.
                    if (it.code == "200") {
                        InsiderHandlers.onSignUpConfirmation()
                        mCallback(RegistFlowState.FINISHED, it.reason, null)

                        //AppsFlyer 註冊完成
                        val eventValue = Bundle().apply {
                            putString("af_registration_method", "phone")
                        }
                        Constants.appsFlyerAnalytics(getApplication(), "af_complete_registration", eventValue)

                        UserInfoManager.getInstance().saveNewUser(getApplication())
                        return
                    } else {
                        // Server codes choose where the UI goes back to: 601 and 602 go to ROOT,
                        // 603 goes to BACK_STEP_ONE, and any other code leaves BackState null.
                        mCallback(RegistFlowState.DISMISS_PROGRESS, null, null)
                        when(it.code) {
                            "601", "602" -> {
                                mCallback(RegistFlowState.REJECT, it.reason, BackState.ROOT)
                                return
                            } "603" -> {
                                mCallback(RegistFlowState.REJECT, it.reason, BackState.BACK_STEP_ONE)
                                return
                            } else -> {
                                mCallback(RegistFlowState.REJECT, it.reason, null)
                                return
                            }
                        }
                    }
                } ?: onFailure(call, HttpException(response)) // an error status has no body
            }

            // Also reached from onResponse when the body is null, so network errors and bodiless
            // HTTP responses both end with a generic message and BackState.ROOT.
            override fun onFailure(call: Call<RegistModel>, t: Throwable) {
                mCallback(RegistFlowState.DISMISS_PROGRESS, null, null)
                mCallback(RegistFlowState.REJECT, "系統異常，請稍後再試", BackState.ROOT)
            }
        })
    }

    /**
     * A failed request or non-"200" code leaves citysLiveData unchanged, with no signal to the UI.
     */
    private fun getCity() {
        qCommerceApi.cityAPI()
            .enqueue(object : Callback<CityModel> {
                override fun onResponse(call: Call<CityModel>, response: Response<CityModel>) {
                    response.body()?.let {
                        if (it.code != "200")  {
                            return
                        }
                        citysLiveData.value = it.data.rows
                    }
                }

                override fun onFailure(call: Call<CityModel>, t: Throwable) {
                }
            })

    }

    /**
     * Accepts ten characters in one of three layouts, chosen by the second character, and compares
     * a computed check digit with the last digit.
     */
    private fun isValidIDorRCNumber(cardID: String?): Boolean {
        if (cardID == null || "" == cardID) {
            return false
        }

        // This array is sorted A to Z, so binarySearch on it returns the letter's position, which
        // indexes the three tables below.
        val enword =
            charArrayOf(
                'A',
                'B',
                'C',
                'D',
                'E',
                'F',
                'G',
                'H',
                'I',
                'J',
                'K',
                'L',
                'M',
                'N',
                'O',
                'P',
                'Q',
                'R',
                'S',
                'T',
                'U',
                'V',
                'W',
                'X',
                'Y',
                'Z',
            )
        val code =
            intArrayOf(
                1,
                10,
                19,
                28,
                37,
                46,
                55,
                64,
                39,
                73,
                82,
                2,
                11,
                20,
                48,
                29,
                38,
                47,
                56,
                65,
                74,
                83,
                21,
                3,
                12,
                30,
            )

        val ruleA: IntArray =
            intArrayOf(
                1,
                10,
                9,
                8,
                7,
                6,
                5,
                4,
                9,
                3,
                2,
                2,
                11,
                10,
                8,
                9,
                8,
                7,
                6,
                5,
                4,
                3,
                11,
                3,
                12,
                10,
            )

        val ruleB =
            intArrayOf(
                0,
                8,
                6,
                4,
                2,
                0,
                8,
                6,
                2,
                4,
                2,
                0,
                8,
                6,
                0,
                4,
                2,
                0,
                8,
                6,
                4,
                2,
                6,
                0,
                8,
                4,
            )

        // Both the array copy and fresh toTypedArray calls are searched below; they hold the same
        // sorted letters.
        val EnwordList = enword.toTypedArray()
        // Lowercase input is accepted by uppercasing it first; it uses the default locale.
        val cardIDCheck = cardID.uppercase(Locale.getDefault())
        val cardIdArray = cardIDCheck.toCharArray()

        // First layout: a letter, then 1 or 2, then eight digits.
        if (cardIDCheck.matches("[A-Z]{1}[1-2]{1}[0-9]{8}".toRegex())) {
            // The letter's table value plus digits 1 through 8 weighted 8 down to 1, so the digit
            // after the letter gets weight 8 and the ninth character gets weight 1.
            var firstnum = code[enword.toTypedArray().binarySearch(cardIdArray[0])]

            for (index in 1..8) {
                firstnum += Character.digit(cardIdArray[index], 10) * (9 - index)
            }

            // The check digit is 10 minus the last digit of the sum, with 10 mapped to 0. For
            // example, a sum of 127 needs a final digit of 3, and a sum of 130 needs 0.
            val lastNum = 10 - firstnum % 10
            return (if (lastNum == 10) 0 else lastNum) == Character.digit(
                cardIdArray[9],
                10
            )
        } else if (cardIDCheck.matches("[A-Z]{1}[A-D]{1}[0-9]{8}".toRegex())) {
            // Second layout, with a second letter from A to D: the first letter picks a ruleA
            // entry and the second letter picks a ruleB entry, and their sum replaces the single
            // code entry.
            var firstNum =
                ruleA[EnwordList.binarySearch(cardIdArray[0])] + ruleB[EnwordList.binarySearch(
                    cardIdArray[1]
                )]

            // Only digits 2 through 8 are weighted here, 7 down to 1, since position 1 is a
            // letter.
            for (num in 2..8) {
                firstNum += Character.digit(cardIdArray[num], 10) * (9 - num)
            }

            val lastNum = 10 - firstNum % 10
            return (if (lastNum == 10) 0 else lastNum) == Character.digit(
                cardIdArray[9],
                10
            )
        } else if (cardIDCheck.matches("[A-Z]{1}[89]{1}[0-9]{8}".toRegex())) {
            // Third layout, where the second character is 8 or 9: ruleA gives the letter's value,
            // and that 8 or 9 is weighted 8 like any other digit.
            var firstnum = ruleA[enword.toTypedArray().binarySearch(cardIdArray[0])]
            for (index in 1..8) {
                firstnum += Character.digit(cardIdArray[index], 10) * (9 - index)
            }

            val lastNum = 10 - firstnum % 10
            return (if (lastNum == 10) 0 else lastNum) == Character.digit(
                cardIdArray[9],
                10
            )
        } else {
            // Any other shape, including wrong length or stray characters, fails without computing
            // a sum.
            return false
        }
    }

    /**
     * Empty or null input fails; otherwise the Android EMAIL_ADDRESS pattern must match the whole
     * text.
     */
    private fun isValidEmail(target: CharSequence?): Boolean {
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }
}
