/*
 * Drives a sign-in screen that takes a mobile number, a password and a six-digit code, and mirrors
 * each field into PasswordViewModel as the user types. One TextWatcher serves all three fields: it
 * copies their text into local strings and the view model, and enables the next button only when
 * no field is blank. Asking for a code and signing in both fetch a CSRF token first and run their
 * request only in that token's success callback. A successful code request starts a 90-second
 * countdown that keeps the send button disabled. Results are reported through the host activity,
 * which must be a LoginActivity for the casts to succeed.
 */
package com.dravaza.q_commerce_android.views.login

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.viewmodels.login.PasswordViewModel

class PasswordFragment : Fragment() {

    lateinit var accountEdit: EditText
    lateinit var passwordEdit: EditText
    lateinit var sendCodeEdit: EditText
    lateinit var forgotText: TextView
    lateinit var registerText: TextView
    lateinit var showPasswordButton: ImageButton
    lateinit var sendCodeButton: Button
    lateinit var nextFrame: Button

    /**
     * isCountdownActive is set true once the timer starts and false when it finishes or
     * initializationButton runs; updateButtonState and requestOTPCode both check it.
     */
    private var countDownTimer: CountDownTimer? = null
    private var isCountdownActive = false

    /**
     * The watcher keeps these three strings current, and every validation reads them rather than
     * the EditTexts.
     */
    private var mobileString = ""
    private var passwordString = ""
    private var sendCodeString = ""

    /**
     * Created in onCreate, before onCreateView binds the views; every use goes through ?. so
     * nothing runs while it is null.
     */
    internal var passwordViewModel: PasswordViewModel? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.layout_password, container, false)

        accountEdit = rootView.findViewById(R.id.edit_account)
        passwordEdit = rootView.findViewById(R.id.edit_password)
        sendCodeEdit = rootView.findViewById(R.id.edit_sendCode)
        forgotText = rootView.findViewById(R.id.txt_forgot)
        registerText = rootView.findViewById(R.id.txt_register)
        showPasswordButton = rootView.findViewById(R.id.btn_password_eye)
        sendCodeButton = rootView.findViewById(R.id.btn_sendCode)
        nextFrame = rootView.findViewById(R.id.frame_next)


        // Sending a code checks the number, moves focus to the code field, gets a CSRF token, and
        // only then requests the code.
        sendCodeButton.setOnClickListener {
            if (!validateMobileNumber(mobileString)) return@setOnClickListener
            sendCodeEdit.requestFocus()
            getCSRFToken {
                requestOTPCode()
            }
        }

        // The button starts disabled, and the text watcher enables it once all three fields hold
        // non-blank text.
        nextFrame.isEnabled = false
        nextFrame.setOnClickListener {
            if (!validateMobileNumber(mobileString)) return@setOnClickListener

            // Both checks always run, so when both fields are empty both alerts are raised.
            val isPasswordValid = validateInput(passwordString, "請輸入密碼")
            val isSendCodeValid = validateInput(sendCodeString, "請輸入驗證碼")

            if (isPasswordValid && isSendCodeValid) {
                // The code must be exactly six digits, so "123456" passes while "12345" or
                // "12a456" fails.
                if (!Regex("^\\d{6}$").matches(sendCodeString)) {
                    (activity as LoginActivity).customAlertOn("驗證碼格式不正確", false, null, null)
                    return@setOnClickListener
                }

                getCSRFToken {
                    passwordViewModel?.also {
                        (activity as LoginActivity).progressOn()
                        it.doLogin(object : PasswordViewModel.LoginFinishedCallback {
                            override fun finished(isSuccess: Boolean, message: String?) {
                                // A login result that arrives after the fragment is detached is
                                // dropped without touching the progress indicator.
                                activity ?: return
                                (activity as LoginActivity).progressOff()
                                if (isSuccess) {
                                    (activity as LoginActivity).goIndex()
                                } else {
                                    (activity as LoginActivity).customAlertOn(message?:"", false, null, null)
                                }
                            }
                        })
                    }
                }
            }
        }

        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Shared watcher: the edited field is identified by its Editable instance
                when {
                    s === accountEdit.text -> {
                        mobileString = s?.toString()?:""
                        updateButtonState(mobileString)
                        passwordViewModel?.setMobile(mobileString)
                    }
                    s === passwordEdit.text -> {
                        passwordViewModel?.updatePasswordValue(s?.toString()?:"")
                        passwordString = s?.toString()?:""
                    }
                    s === sendCodeEdit.text -> {
                        sendCodeString = s?.toString()?:""
                        passwordViewModel?.setCode(sendCodeString)
                    }
                }

                // isBlank treats whitespace-only text as empty, so "   " keeps the button
                // disabled; validateInput, which uses isNullOrEmpty, would accept it.
                val isAnyFieldEmpty = accountEdit.text.isBlank() ||
                        passwordEdit.text.isBlank() ||
                        sendCodeEdit.text.isBlank()

                nextFrame.isEnabled = isAnyFieldEmpty.not()
            }

            override fun afterTextChanged(s: Editable?) {}
        }

        accountEdit.addTextChangedListener(textWatcher)
        passwordEdit.addTextChangedListener(textWatcher)
        sendCodeEdit.addTextChangedListener(textWatcher)

        forgotText.setOnClickListener {
            (activity as LoginActivity).goForgot(mobileString)
        }

        registerText.setOnClickListener {
            if (!validateMobileNumber(mobileString)) return@setOnClickListener
            (activity as LoginActivity).goOTPAuth(mobileString)
        }

        showPasswordButton.setOnClickListener {
            passwordViewModel?.changeShowPassword()
        }

        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        passwordViewModel = ViewModelProvider(this).get(PasswordViewModel::class.java)
        // setText runs only when the text differs, so a value the watcher has just pushed is not
        // written back; each write moves the cursor to the end.
        passwordViewModel?.inputPasswordLiveData?.observe(this) {
            if (passwordEdit.text.toString() != it) {
                passwordEdit.setText(it)
                passwordEdit.setSelection(passwordEdit.text.length)
            }
        }
        // Showing the password uses plain text input; hiding it restores the password input
        // variation and sets the masking transformation explicitly.
        passwordViewModel?.showPasswordLiveData?.observe(this) {
            if (it) {
                passwordEdit.inputType = InputType.TYPE_CLASS_TEXT
                showPasswordButton.isSelected = true
            } else {
                passwordEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                passwordEdit.transformationMethod = PasswordTransformationMethod.getInstance()
                showPasswordButton.isSelected = false
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops pending ticks from writing to sendCodeButton after the fragment is
        // gone.
        countDownTimer?.run { cancel() }
    }

    /**
     * Returns the send button to its idle, enabled state and clears the countdown flag so typing
     * can toggle it again.
     */
    fun initializationButton() {
        sendCodeButton.isEnabled = true
        isCountdownActive = false
        sendCodeButton.text = "發送驗證碼"
    }

    /**
     * Shows errorMessage through the host's alert and returns false for null or empty input, or
     * returns true for any non-empty text.
     */
    private fun validateInput(input: String?, errorMessage: String?): Boolean {
        return if (input.isNullOrEmpty()) {
            (activity as LoginActivity).customAlertOn(errorMessage?:"", false, null, null)
            false
        } else {
            true
        }
    }

    /**
     * The number must be "09" followed by eight digits: "0912345678" passes, while "912345678" and
     * "09123456789" fail.
     */
    private fun validateMobileNumber(mobileNumber: String): Boolean {
        if (!validateInput(mobileNumber, "請輸入手機號碼")) return false

        if (!Regex("^09\\d{8}$").matches(mobileNumber)) {
            (activity as LoginActivity).customAlertOn("手機號碼格式不正確", false, null, null)
            return false
        }

        return true
    }

    private fun updateButtonState(mobileNumber: String) {
        // While the countdown runs, typing cannot re-enable the send button.
        if (isCountdownActive) return
        sendCodeButton.isEnabled = !mobileNumber.isBlank()
    }

    /**
     * The callback runs only when the token fetch succeeds; on failure the view model's message is
     * shown instead.
     */
    private fun getCSRFToken(callback: () -> Unit) {
        passwordViewModel?.getCSRFToken(object : PasswordViewModel.CSRFFinishedCallback{
            override fun finished(isSuccess: Boolean, message: String?) {
                // With no activity attached, no code is asked for and no sign-in made.
                activity ?: return
                if (isSuccess) {
                    callback()
                } else {
                    activity?.let { (it as LoginActivity).customAlertOn(message?:"", false, null, null) }
                }
            }
        })
    }

    private fun requestOTPCode() {
        passwordViewModel?.also {
            (activity as LoginActivity).progressOn()
            it.requestOTPCode(object : PasswordViewModel.SendFinishedCallback {
                override fun finished(isSuccess: Boolean, message: String?) {
                    // The answer may arrive after the fragment is detached; it is then dropped.
                    activity ?: return
                    (activity as LoginActivity).progressOff()
                    if (isSuccess) {
                        // A success that arrives while a countdown is already running does not
                        // start a second timer.
                        if (!isCountdownActive) {
                            // 90000 ms in total with a tick every 1000 ms; the label shows whole
                            // seconds left, so 45300 ms remaining displays 45.
                            countDownTimer = object : CountDownTimer(90000, 1000) {
                                override fun onTick(millisUntilFinished: Long) {
                                    val seconds = (millisUntilFinished / 1000).toInt()
                                    sendCodeButton.text = String.format("重新發送(%d)", seconds)
                                }

                                // When the countdown ends the button re-enables with a resend
                                // label, whatever the current mobile text is.
                                override fun onFinish() {
                                    sendCodeButton.isEnabled = true
                                    isCountdownActive = false
                                    sendCodeButton.text = "重新發送"
                                }
                            }.apply { start() }

                            // The button is disabled and the flag set right after start, so
                            // updateButtonState leaves it alone until onFinish.
                            sendCodeButton.isEnabled = false
                            isCountdownActive = true
                        }
                    } else {
                        (activity as LoginActivity).customAlertOn(message?:"", false, null, null)
                    }
                }
            })
        }
    }
}
