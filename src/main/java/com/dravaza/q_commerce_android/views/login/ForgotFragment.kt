/*
 * Runs a three-step password reset inside the login activity: the user enters a 10-character
 * mobile number, then picks and confirms a new password, then types a six-box code requested from
 * the server, and a success panel follows. currentStep holds the position; goNext checks the
 * current panel's input and moves forward, goPrevious moves back, and the goStep methods only
 * recolor the progress markers and swap which panel is visible. requestOTPCode and resetPassword
 * send asynchronous Retrofit calls through ApiService and update the UI from the callbacks. All
 * view fields are lateinit and bound in onCreateView, so no goStep method may run before that.
 */
package com.dravaza.q_commerce_android.views.login

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.models.login.OTPAuthModel
import com.dravaza.q_commerce_android.models.login.OTPVerifyModel
import com.dravaza.q_commerce_android.models.login.ResetModel
import com.dravaza.q_commerce_android.network.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A reset code "200" from the server moves the flow to the final panel, and every alert and
 * progress call goes through the host, which must be a LoginActivity or the casts throw.
 */
class ForgotFragment : Fragment() {

    /**
     * Because it is lazy, the ApiService is built on the first network call, after the fragment is
     * attached, rather than at construction when this.context is still null.
     */
    private val qCommerceApi by lazy { ApiService(this.context) }

    /**
     * The step values are plain strings compared with ==, and only the goStep methods change
     * currentStep, which starts at step one.
     */
    var STEP_ONE = "1"
    var STEP_TWO = "2"
    var STEP_THREE = "3"
    var STEP_FINAL = "4"
    var currentStep = STEP_ONE

    /**
     * The first progress marker is grey on step one and black from step two on.
     */
    lateinit var stepText: TextView
    lateinit var stepImage: ImageView

    /**
     * The second marker stays grey until step three.
     */
    lateinit var stepText2: TextView
    lateinit var stepImage2: ImageView

    /**
     * The connector line is grey on steps one and two, and turns to the accent color only on step
     * three.
     */
    lateinit var stepView: View

    /**
     * These three views are hidden by goStepFinal and shown again by goPrevious when leaving the
     * final panel.
     */
    lateinit var contraint_main: ConstraintLayout
    lateinit var scrollView: ScrollView

    lateinit var nextFrame: FrameLayout
    lateinit var nextText: TextView

    /**
     * The success panel is made visible only by goStepFinal and hidden again by goPrevious.
     */
    lateinit var contraint_final: ConstraintLayout


    // Step1
    lateinit var include_account: LinearLayout
    /**
     * Its text is copied into mobileString only when the user presses next on step one.
     */
    lateinit var accountEdit: EditText

    //Step2
    lateinit var include_password: LinearLayout
    /**
     * This field is read twice: by goNext on step two for validation, and again by resetPassword,
     * which sends whatever it holds at that moment.
     */
    lateinit var passwordEdit: EditText
    lateinit var passwordEyeBtn: ImageButton

    lateinit var passwordConfirmEdit: EditText
    lateinit var passwordConfirmEyeBtn: ImageButton

    //Step3
    lateinit var include_opt: LinearLayout
    /**
     * Its text is set by goNext just before step three, so it always names the number last
     * accepted on step one.
     */
    lateinit var titleText: TextView

    /**
     * The six boxes are read in order and joined into the code by goNext on step three.
     */
    lateinit var otp1Edit: EditText
    lateinit var otp2Edit: EditText
    lateinit var otp3Edit: EditText
    lateinit var otp4Edit: EditText
    lateinit var otp5Edit: EditText
    lateinit var otp6Edit: EditText




    /**
     * This can be filled by setMobile before the view exists and is then copied into the account
     * field; step one overwrites it with the typed value.
     */
    var mobileString = ""

    /**
     * 0L means no code has been sent successfully yet, so the resend button's 30-second throttle
     * does not apply; it is set only on a "200" reply.
     */
    var sendTime: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    /**
     * Every lateinit view must be bound before goStepOne runs at the end, because that call
     * touches the markers, panels and button label.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.layout_forgot, container, false)


        stepText = view.findViewById(R.id.text_forgot_step)
        stepImage = view.findViewById(R.id.img_forgot_step)

        stepText2 = view.findViewById(R.id.text_forgot_step2)
        stepImage2 = view.findViewById(R.id.img_forgot_step2)

        stepView = view.findViewById(R.id.img_forgot_stepline)

        contraint_main = view.findViewById(R.id.constraintLayout)
        scrollView = view.findViewById(R.id.scroll)

        nextFrame = view.findViewById(R.id.frame_next)
        nextText = view.findViewById(R.id.text_next)

        contraint_final = view.findViewById(R.id.constraintLayout2)

        // Step1
        include_account = view.findViewById(R.id.include_forgot_account)
        accountEdit = view.findViewById(R.id.edit_forgot_account)
        // This prefills the number only when setMobile was called before the view was created; a
        // later setMobile call changes the field value but not the text box.
        accountEdit.setText(mobileString)

        //Step2
        include_password = view.findViewById(R.id.include_forgot_password)

        passwordEdit = view.findViewById(R.id.edit_forgot_password)
        passwordEyeBtn = view.findViewById(R.id.btn_forgot_password_eye)
        // Unselected means masked. The click flips the state before testing it, so the first tap
        // reveals the password.
        passwordEyeBtn.isSelected = false
        passwordEyeBtn.setOnClickListener {
            it.isSelected = !it.isSelected
            if (it.isSelected) {
                // TYPE_CLASS_TEXT alone shows the text in the clear.
                passwordEdit.inputType = InputType.TYPE_CLASS_TEXT
            } else {
                // The transformation method is set again on the next line so the characters are
                // masked once more.
                passwordEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                passwordEdit.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        passwordConfirmEdit = view.findViewById(R.id.edit_forgot_password_confirm)
        passwordConfirmEyeBtn = view.findViewById(R.id.btn_forgot_password_confirm_eye)
        // This works the same way as the first eye button, but on the confirmation field.
        passwordConfirmEyeBtn.isSelected = false
        passwordConfirmEyeBtn.setOnClickListener {
            it.isSelected = !it.isSelected
            if (it.isSelected) {
                passwordConfirmEdit.inputType = InputType.TYPE_CLASS_TEXT
            } else {
                passwordConfirmEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                passwordConfirmEdit.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        //Step3
        include_opt = view.findViewById(R.id.include_forgot_otp)

        titleText = view.findViewById(R.id.text_forgot_otp_title)

        otp1Edit = view.findViewById(R.id.edit_opt_1)
        // The listener refers to otp2Edit before that field is bound, which is allowed because the
        // callback only runs after onCreateView, once the user types.
        otp1Edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                otp1Edit.clearFocus() // 使原先的游標消失
                otp2Edit.requestFocus()
            }

            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        otp2Edit = view.findViewById(R.id.edit_opt_2)
        otp2Edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Focus moves on only once the box holds exactly one character, so deleting back
                // to empty leaves focus where it is.
                if (s.toString().length == 1) {
                    otp2Edit.clearFocus() // 使原先的游標消失
                    otp3Edit.requestFocus()
                }
            }

            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        otp3Edit = view.findViewById(R.id.edit_opt_3)
        otp3Edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    otp3Edit.clearFocus() // 使原先的游標消失
                    otp4Edit.requestFocus()
                }
            }

            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        otp4Edit = view.findViewById(R.id.edit_opt_4)
        otp4Edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    otp4Edit.clearFocus() // 使原先的游標消失
                    otp5Edit.requestFocus()
                }
            }

            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        otp5Edit = view.findViewById(R.id.edit_opt_5)
        otp5Edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    otp5Edit.clearFocus() // 使原先的游標消失
                    otp6Edit.requestFocus()
                }
            }

            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        otp6Edit = view.findViewById(R.id.edit_opt_6)
        otp6Edit.addTextChangedListener(object : TextWatcher {
            // As the last box, it only clears focus and nothing is submitted; the user still has
            // to press next.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    otp6Edit.clearFocus() // 使原先的游標消失
                }
            }

            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })



        // Back steps through the flow in reverse, and leaves the fragment from step one (see
        // goPrevious).
        view.findViewById<ImageButton>(R.id.btn_back)
            .setOnClickListener {
                goPrevious()
            }

        // Every forward move, including validation and network calls, starts from this one button.
        view.findViewById<FrameLayout>(R.id.frame_next)
            .setOnClickListener {
                goNext()
            }

        view.findViewById<FrameLayout>(R.id.frame_relogin)
            .setOnClickListener {
                (activity as LoginActivity).pop2Root()
            }

        view.findViewById<ImageButton>(R.id.btn_forget_resend)
            .setOnClickListener {
                // Resends are blocked for 30 seconds after the last successful send. For example,
                // with sendTime at t, a tap at t+12000 ms gives 12000 < 30000 and an alert, while
                // a tap at t+31000 ms requests again. If no send has succeeded yet, the request
                // goes out at once.
                if (sendTime != 0L && (System.currentTimeMillis() - sendTime) < 30 * 1000) {
                    (activity as LoginActivity).customAlertOn(
                        "驗證碼請求過於密集，請稍後再試",
                        false,
                        null,
                        null
                    )
                } else {
                    requestOTPCode()
                }
            }


        // Each new view starts again at step one, but mobileString survives and is prefilled
        // above.
        goStepOne()
        return view
    }


    /**
     * This only stores the value; onCreateView is what copies it into the account field.
     */
    fun setMobile(mobile: String) {
        mobileString = mobile

    }

    /**
     * The two markers and the line all turn grey, and only the account panel is visible.
     */
    fun goStepOne() {
        currentStep = STEP_ONE

        stepText.setTextColor(Color.parseColor("#8c8c8c"))
        stepImage.setImageDrawable(resources.getDrawable(R.drawable.circle_dot_disable))
        stepView.setBackgroundColor(Color.parseColor("#8c8c8c"))
        stepText2.setTextColor(Color.parseColor("#8c8c8c"))
        stepImage2.setImageDrawable(resources.getDrawable(R.drawable.circle_dot_disable))

        include_account.visibility = LinearLayout.VISIBLE
        include_password.visibility = LinearLayout.GONE
        include_opt.visibility = LinearLayout.GONE

        // The button label set here and in goStepTwo is never changed by goStepThree, so step
        // three keeps the label from step two.
        nextText.setText("手機認證號碼")
    }

    /**
     * The first marker becomes active while the second marker and the line stay grey, and only the
     * password panel is visible.
     */
    fun goStepTwo() {
        currentStep = STEP_TWO

        stepText.setTextColor(Color.parseColor("#000000"))
        stepImage.setImageDrawable(resources.getDrawable(R.drawable.circle_dot))
        stepView.setBackgroundColor(Color.parseColor("#8c8c8c"))
        stepText2.setTextColor(Color.parseColor("#8c8c8c"))
        stepImage2.setImageDrawable(resources.getDrawable(R.drawable.circle_dot_disable))

        include_account.visibility = LinearLayout.GONE
        include_password.visibility = LinearLayout.VISIBLE
        include_opt.visibility = LinearLayout.GONE

        nextText.setText("確定")
    }

    /**
     * All markers are active and the line takes the accent color; only the code panel is visible.
     */
    fun goStepThree() {
        currentStep = STEP_THREE

        stepText.setTextColor(Color.parseColor("#000000"))
        stepImage.setImageDrawable(resources.getDrawable(R.drawable.circle_dot))
        stepView.setBackgroundColor(Color.parseColor("#46c9d0"))
        stepText2.setTextColor(Color.parseColor("#000000"))
        stepImage2.setImageDrawable(resources.getDrawable(R.drawable.circle_dot))

        include_account.visibility = LinearLayout.GONE
        include_password.visibility = LinearLayout.GONE
        include_opt.visibility = LinearLayout.VISIBLE
    }

    /**
     * The final screen hides the form, scroll area and next button. Going back from it shows them
     * again.
     */
    fun goStepFinal() {
        currentStep = STEP_FINAL

        contraint_main.visibility = ConstraintLayout.GONE
        scrollView.visibility = ScrollView.GONE
        nextFrame.visibility = FrameLayout.GONE

        contraint_final.visibility = ConstraintLayout.VISIBLE
    }


    /**
     * Leaving the final panel must restore the three containers that goStepFinal hid and hide the
     * success panel before re-entering step three. Otherwise goStepThree would switch panels
     * inside a hidden container.
     */
    fun goPrevious() {
        if (currentStep == STEP_FINAL) {
            contraint_main.visibility = ConstraintLayout.VISIBLE
            scrollView.visibility = ScrollView.VISIBLE
            nextFrame.visibility = FrameLayout.VISIBLE
            contraint_final.visibility = ConstraintLayout.GONE
            goStepThree()
        } else if (currentStep == STEP_THREE) {
            goStepTwo()
        } else if (currentStep == STEP_TWO) {
            goStepOne()
        } else if (currentStep == STEP_ONE) {
            (activity as LoginActivity).popBack()
        }


    }

    /**
     * Each branch returns early after an alert, so currentStep changes only when the current input
     * passes its checks.
     */
    fun goNext() {
        if (currentStep == STEP_ONE) {
            mobileString = accountEdit.text.toString()
            // Only the length is checked, not the characters. For example, "0123456789" passes and
            // "123456789" (9 characters) shows an alert.
            if (mobileString.length != 10) {
                (activity as LoginActivity).customAlertOn(
                    "請輸入正確電話號碼",
                    false,
                    null,
                    null
                )
                return
            }
            goStepTwo()
        } else if (currentStep == STEP_TWO) {
            val passwordString = passwordEdit.text.toString()
            val passwordString2 = passwordConfirmEdit.text.toString()

            // An empty field is reported before any mismatch, so two empty fields give the
            // enter-password alert, not the mismatch one.
            if (passwordString == "" || passwordString2 == "") {
                (activity as LoginActivity).customAlertOn("請輸入密碼", false, null, null)
                return
            }
            if (passwordString != passwordString2) {
                (activity as LoginActivity).customAlertOn(
                    "兩次密碼輸入不同",
                    false,
                    null,
                    null
                )
                return
            }

            // 確認密碼格式
            val regex = Regex("^(?=.*?\\d)(?=.*?[a-z])(?=.*?[A-Z])[a-zA-Z0-9]{8,}\$")
            if (regex.matches(passwordString)) {

            } else {
                (activity as LoginActivity).customAlertOn(
                    "密碼格式錯誤，英文字母大小寫加上數字，例AAbbcc123456共8-12位英數字",
                    false,
                    null,
                    null
                )
                return
            }

            // The title is set before the request, and requestOTPCode is asynchronous, so
            // goStepThree runs at once whatever the server answers. The resend throttle is not
            // checked on this path.
            titleText.text = "請輸入傳送到" + mobileString + "的6位數驗證碼"
            requestOTPCode()
            goStepThree()
        } else if (currentStep == STEP_THREE) {

            // Empty boxes add nothing to the string. For example, five filled boxes and one empty
            // box give length 5 and trigger the incomplete-code alert.
            val otpString = otp1Edit.text.toString() + otp2Edit.text.toString() +
                    otp3Edit.text.toString() + otp4Edit.text.toString() +
                    otp5Edit.text.toString() + otp6Edit.text.toString()

            if (otpString.length != 6) {
                (activity as LoginActivity).customAlertOn("請輸入完整驗證碼", false, null, null)
                return
            }
            // The joined code goes straight to the reset call together with the stored number and
            // the current password field.
            resetPassword(otpString)

        }


    }

    /**
     * Turns on the progress indicator, and off again on any answer. On a body with code "200" it
     * records the send time for the resend throttle, and on any other code it shows the server's
     * reason.
     */
    fun requestOTPCode() {
        (activity as LoginActivity).progressOn()
        // The code is requested for mobileString, the number accepted on step one.
        qCommerceApi.otpAuthAPI(mobileString)
            .enqueue(object :
                Callback<OTPAuthModel> {
                override fun onResponse(
                    call: Call<OTPAuthModel>,
                    response: Response<OTPAuthModel>
                ) {
                    // As in resetPassword, the reply can arrive after the fragment is detached.
                    activity ?: return
                    (activity as LoginActivity).progressOff()
                    // A null body turns the progress indicator off but shows nothing and leaves
                    // sendTime unchanged, so a resend is not throttled.
                    response.body()?.let {
                        if (it.code == "200") {
                            sendTime = System.currentTimeMillis()
                        } else {
                            (activity as LoginActivity).customAlertOn(
                                it.reason,
                                false,
                                null,
                                null
                            )
                        }
                    }
                }

                override fun onFailure(
                    call: Call<OTPAuthModel>,
                    t: Throwable
                ) {
                    // This applies the same detached-fragment guard as onResponse before touching
                    // the host activity.
                    activity ?: return
                    (activity as LoginActivity).progressOff()
                    (activity as LoginActivity).customAlertOn(
                        "系統異常，請稍後再試",
                        false,
                        null,
                        null
                    )
                }
            })

    }

    private fun verifyOTPCode(code: String) {
        (activity as LoginActivity).progressOn()
        qCommerceApi.verifyAPI(mobileString, code)
            .enqueue(object :
                Callback<OTPVerifyModel> {
                override fun onResponse(
                    call: Call<OTPVerifyModel>,
                    response: Response<OTPVerifyModel>
                ) {
                    if (response.body() != null) {
                        val body =
                            response.body()!!
                        if (body.code == "200") {
                            resetPassword(code)
                        } else {
                            (activity as LoginActivity).progressOff()
                            (activity as LoginActivity).customAlertOn(
                                "驗證碼錯誤，請重新輸入",
                                false,
                                null,
                                null
                            )
                        }
                    }
                }

                override fun onFailure(
                    call: Call<OTPVerifyModel>,
                    t: Throwable
                ) {
                    (activity as LoginActivity).customAlertOn(
                        "系統異常，請稍後再試",
                        false,
                        null,
                        null
                    )
                }
            })
    }

    /**
     * The password is read from passwordEdit when this runs, not as saved on step two, so an edit
     * made after going back and forward is what gets sent.
     */
    private fun resetPassword(code: String) {
        qCommerceApi.resetAPI(mobileString, passwordEdit.text.toString(), code)
            .enqueue(object :
                Callback<ResetModel> {
                override fun onResponse(
                    call: Call<ResetModel>,
                    response: Response<ResetModel>
                ) {
                    response.body()?.let {
                        // The reply can arrive after the fragment is detached, and then activity
                        // is null and the cast below would throw.
                        if (activity != null) {
                            (activity as LoginActivity).progressOff()

                            // Only code "200" advances to the success panel; any other code shows
                            // the server's reason and keeps step three so the code can be typed
                            // again.
                            if (it.code == "200") {
                                goStepFinal()
                            } else {
                                (activity as LoginActivity).customAlertOn(
                                    it.reason,
                                    false,
                                    null,
                                    null
                                )
                            }
                        }
                    }
                }

                override fun onFailure(
                    call: Call<ResetModel>,
                    t: Throwable
                ) {
                    // The same detached-fragment guard applies before the generic error alert.
                    if (activity != null) {
                        (activity as LoginActivity).progressOff()
                        (activity as LoginActivity).customAlertOn(
                            "系統異常，請稍後再試",
                            false,
                            null,
                            null
                        )
                    }
                }

            })
    }


}
