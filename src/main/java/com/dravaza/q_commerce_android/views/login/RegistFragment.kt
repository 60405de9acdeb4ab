/*
 * A two-step registration screen that collects an account and password first, then personal
 * details, and sends each edit to RegistViewModel. Text watchers and click listeners push input
 * into the view model, and LiveData observers write the view model's values back into the views.
 * The next button hands currentStep to goNext, whose callback drives progress, rejection alerts,
 * the switch to step two, or the finish. goStepOne and goStepTwo toggle the visibility of the
 * grouped input sections and are the only places that change currentStep. The hosting activity
 * must be LoginActivity, and setMobile must be called before the fragment is created.
 */
package com.dravaza.q_commerce_android.views.login

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.viewmodels.login.RegistViewModel
import com.dravaza.q_commerce_android.viewmodels.login.RegistViewModel.BackState
import com.dravaza.q_commerce_android.viewmodels.login.RegistViewModel.RegistDataFields
import com.dravaza.q_commerce_android.viewmodels.login.RegistViewModel.RegistFlowState

import java.util.ArrayList
import java.util.Calendar

/**
 * Every cast of activity to LoginActivity below throws if the fragment is hosted by any other
 * activity.
 */
class RegistFragment : Fragment() {
    /**
     * Step indicator views, recoloured and given a new drawable on each step change to show
     * whether step two is active.
     */
    lateinit var stepText: TextView
    lateinit var stepImage: ImageView

    /**
     * Each include_ layout is a section shown or hidden as a whole by goStepOne/goStepTwo; the
     * views declared with it are the inputs inside that section.
     */
    lateinit var include_account: LinearLayout
    lateinit var accountText: TextView
    lateinit var include_password: LinearLayout
    lateinit var passwordEdit: EditText
    lateinit var passwordEyeBtn: ImageButton
    lateinit var passwordConfirmEdit: EditText
    lateinit var passwordConfirmEyeBtn: ImageButton
    lateinit var include_name: LinearLayout
    lateinit var nameEdit: EditText
    lateinit var include_birthday: LinearLayout
    lateinit var birthdayText: TextView
    lateinit var include_twid: LinearLayout
    lateinit var twidEdit: EditText
    lateinit var include_email: LinearLayout
    lateinit var emailEdit: EditText
    lateinit var include_city: LinearLayout
    lateinit var cityText: TextView
    lateinit var include_address: LinearLayout
    lateinit var addressEdit: EditText
    lateinit var include_radio: LinearLayout
    lateinit var radioShareBtn: ImageButton
    lateinit var radioPromotionBtn: ImageButton
    lateinit var shareText: TextView
    lateinit var promotionText: TextView

    /**
     * Created in onCreate, so it is still null during construction; the safe calls let listeners
     * fire without crashing before then.
     */
    private var registViewModel: RegistViewModel? = null
    /**
     * Rebuilt on every birthday tap, so it only refers to the most recent picker.
     */
    lateinit var dateDialog: DatePickerDialog

    /**
     * Holds STEP_ONE or STEP_TWO; it is sent to goNext so the view model can validate the fields
     * of the visible step.
     */
    var currentStep = STEP_ONE

    /**
     * Kept only until onCreate hands it to the view model as the main account.
     */
    private var mobileString = ""

    companion object{
        const val STEP_ONE = 1
        const val STEP_TWO = 2
    }

    /**
     * Inflates the layout, assigns every lateinit view and wires input listeners; observers are
     * attached later in onCreate.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.layout_regist, container, false)

        shareText = v.findViewById(R.id.text_share)
        // Must run after shareText is assigned, since setShareText writes into it.
        setShareText()

        promotionText = v.findViewById(R.id.text_promotion)
        setPromotionText()

        // The back button moves from step two to step one, and leaves the screen only from step
        // one.
        v.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            goBackStep()
        }

        v.findViewById<FrameLayout>(R.id.frame_next).setOnClickListener {
            // The callback may run several times for one tap, for example a SHOW_PROGRESS, then a
            // DISMISS_PROGRESS, then a result state.
            registViewModel?.goNext(currentStep) { state, title, next ->
                when (state) {
                    RegistFlowState.SHOW_PROGRESS -> (activity as LoginActivity).progressOn()
                    RegistFlowState.DISMISS_PROGRESS -> (activity as LoginActivity).progressOff()
                    // Shows the title as an alert (an empty string when null); once the alert is
                    // handled, next chooses where to go: step one, pop the screen, or return to
                    // the root.
                    RegistFlowState.REJECT -> {
                        (activity as LoginActivity).customAlertOn(title ?: "", false, {
                            if (next != null) {
                                when (next) {
                                    BackState.BACK_STEP_ONE -> goStepOne()
                                    BackState.POPBACK -> (activity as LoginActivity).popBack()
                                    BackState.ROOT -> (activity as LoginActivity).pop2Root()
                                    else -> {}
                                }
                            }
                        }, null)
                    }
                    // Validation passed on step one, so the step-two sections are shown.
                    RegistFlowState.GO_STEP_TWO -> goStepTwo()
                    // The success dialog is attached to this fragment's context, and goLogin is
                    // then asked to move on.
                    RegistFlowState.FINISHED -> {
                        showLoginSuccessDialog()
                        (activity as LoginActivity).goLogin()
                    }
                    else -> {}
                }
            }
        }

        // Views must be assigned before onStart calls setStep, because goStepOne/goStepTwo touch
        // them directly.
        stepText = v.findViewById(R.id.text_regist_step)
        stepImage = v.findViewById(R.id.img_regist_step)
        // 第一層帳號
        include_account = v.findViewById(R.id.include_regist_account)
        accountText = v.findViewById(R.id.text_regist_account)
        // 第一層密碼
        include_password = v.findViewById(R.id.include_regist_password)
        passwordEdit = v.findViewById(R.id.edit_regist_password)
        // afterTextChanged passes the whole Editable on each edit, so the view model always holds
        // the current full text rather than a delta.
        passwordEdit.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                registViewModel?.onDataChange(RegistDataFields.PASSWORD, s)
            }
        })
        // The selected state of the eye button records whether the password is shown; it starts as
        // false, so the first tap reveals it.
        passwordEyeBtn = v.findViewById(R.id.btn_regist_password_eye)
        passwordEyeBtn.isSelected = false
        passwordEyeBtn.setOnClickListener {
            it.isSelected = !it.isSelected
            // Plain TYPE_CLASS_TEXT shows the characters, while the else branch sets the password
            // variation and the transformation method again to mask them.
            if (it.isSelected) {
                // set visible
                passwordEdit.inputType = InputType.TYPE_CLASS_TEXT
            }
            else {
                // set invisible
                passwordEdit.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                // The transformation method is set explicitly in addition to the input type so
                // that the characters are masked again.
                passwordEdit.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        passwordConfirmEdit = v.findViewById(R.id.edit_regist_password_confirm)
        passwordConfirmEdit.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                registViewModel?.onDataChange(RegistDataFields.CONFIRM_PASSWORD, s)
            }
        })
        // Same show/hide toggle as the first password field, kept separately so each field can be
        // revealed on its own.
        passwordConfirmEyeBtn = v.findViewById(R.id.btn_regist_password_confirm_eye)
        passwordConfirmEyeBtn.isSelected = false
        passwordConfirmEyeBtn.setOnClickListener {
            it.isSelected = !it.isSelected
            if (it.isSelected) {
                // set visible
                passwordConfirmEdit.inputType = InputType.TYPE_CLASS_TEXT
            }
            else {
                // set invisible
                passwordConfirmEdit.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                passwordConfirmEdit.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
        // 第二層姓名
        include_name = v.findViewById(R.id.include_regist_name)
        nameEdit = v.findViewById(R.id.edit_regist_name)
        nameEdit.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                registViewModel?.onDataChange(RegistDataFields.NAME, s)
            }
        })
        // 第二層生日
        include_birthday = v.findViewById(R.id.include_regist_birthday)
        birthdayText = v.findViewById(R.id.text_regist_birthday)
        // The birthday is not typed; it is chosen in a date picker and reaches the text through
        // birthLiveData.
        birthdayText.setOnClickListener { showDateDialog() }
        // 第二層身分證
        include_twid = v.findViewById(R.id.include_regist_twid)
        twidEdit = v.findViewById(R.id.edit_regist_twid)
        twidEdit.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                registViewModel?.onDataChange(RegistDataFields.TWID, s)
            }
        })
        // 第二層Email
        include_email = v.findViewById(R.id.include_regist_email)
        emailEdit = v.findViewById(R.id.edit_regist_email)
        emailEdit.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                registViewModel?.onDataChange(RegistDataFields.EMAIL, s)
            }
        })
        // 第二層縣市
        include_city = v.findViewById(R.id.include_regist_city)
        cityText = v.findViewById(R.id.text_regist_city)
        // City and district come from two chained dialogs; the shown text arrives through
        // cityDisplayLiveData.
        cityText.setOnClickListener { showCitiesDialog() }
        // 第二層地址
        include_address = v.findViewById(R.id.include_regist_address)
        addressEdit = v.findViewById(R.id.edit_regist_address)
        addressEdit.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                registViewModel?.onDataChange(RegistDataFields.ADDRESS, s)
            }
        })
        // 第二層選項
        include_radio = v.findViewById(R.id.include_regist_radio)
        // The click only notifies the view model; the button's selected look changes when
        // shareSelectLiveData emits.
        radioShareBtn = v.findViewById(R.id.btn_regist_share)
        radioShareBtn.setOnClickListener {
            registViewModel?.onClickShare()
        }
        radioPromotionBtn = v.findViewById(R.id.btn_regist_promotion)
        // Cleared here, then driven by promotionSelectLiveData once observers run.
        radioPromotionBtn.isSelected = false
        radioPromotionBtn.setOnClickListener {
            registViewModel?.onClickPromo()
        }

        return v
    }

    /**
     * Runs before onCreateView, so the view model exists before any listener can use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registViewModel = ViewModelProvider(this).get(RegistViewModel::class.java)
        // setMobile must run before onCreate; otherwise the view model receives the initial empty
        // string as the account. A re-created fragment keeps the account its retained view model
        // holds.
        if (savedInstanceState == null) registViewModel?.setMainAccount(mobileString)
        // Observers are bound to the fragment's lifecycle and get values only once it is started,
        // which is after onCreateView has assigned these lateinit views.
        registViewModel!!.mobileLiveData.observe(this, Observer {
            accountText.text = it
        })
        registViewModel!!.shareSelectLiveData.observe(this, Observer {
            radioShareBtn.isSelected = it
        })
        registViewModel!!.promotionSelectLiveData.observe(this, Observer {
            radioPromotionBtn.isSelected = it
        })
        registViewModel!!.birthLiveData.observe(this, Observer {
            birthdayText.text = it
        })
        registViewModel!!.cityDisplayLiveData.observe(this, Observer {
            cityText.text = it
        })
    }

    /**
     * Runs on every return to the foreground, so data is fetched again and the layout is
     * re-applied for the current step.
     */
    override fun onStart() {
        super.onStart()
        registViewModel?.fetchData()
        setStep(currentStep)
    }

    fun setMobile(mobile:String){
        mobileString = mobile
    }

    /**
     * Chooses the layout from currentStep, so it restores whichever step was last active.
     */
    fun setStep(step: Int) {
        if (this.currentStep == STEP_ONE) goStepOne()
        if (this.currentStep == STEP_TWO) goStepTwo()
    }

    fun goBackStep() {
        if (this.currentStep == STEP_TWO) goStepOne()
        else (activity as LoginActivity).popBack()
    }

    /**
     * Greys the step indicator and shows only the account and password sections; all seven
     * step-two sections are hidden.
     */
    fun goStepOne() {
        this.stepText.setTextColor(Color.parseColor("#8c8c8c"))
        this.stepImage.setImageDrawable(resources.getDrawable(R.drawable.circle_dot_disable))
        this.include_account.visibility = View.VISIBLE
        this.include_password.visibility = View.VISIBLE

        this.include_name.visibility = View.GONE
        this.include_birthday.visibility = View.GONE
        this.include_twid.visibility = View.GONE
        this.include_email.visibility = View.GONE
        this.include_city.visibility = View.GONE
        this.include_address.visibility = View.GONE
        this.include_radio.visibility = View.GONE

        // Assigned after the visibility changes, so goBackStep and goNext see step one from then
        // on.
        this.currentStep = STEP_ONE
    }

    /**
     * Mirror of goStepOne: darkens the indicator, hides the step-one sections and shows all seven
     * step-two sections.
     */
    fun goStepTwo() {
        this.stepText.setTextColor(Color.parseColor("#000000"))
        this.stepImage.setImageDrawable(resources.getDrawable(R.drawable.circle_dot))
        this.include_account.visibility = View.GONE
        this.include_password.visibility = View.GONE

        this.include_name.visibility = View.VISIBLE
        this.include_birthday.visibility = View.VISIBLE
        this.include_twid.visibility = View.VISIBLE
        this.include_email.visibility = View.VISIBLE
        this.include_city.visibility = View.VISIBLE
        this.include_address.visibility = View.VISIBLE
        this.include_radio.visibility = View.VISIBLE

        this.currentStep = STEP_TWO
    }

    /**
     * Builds parallel id and name lists from the loaded cities, so index n in the chosen name
     * matches the id at the same index.
     */
    private fun showCitiesDialog() {
        // Nothing happens if the fragment has no context.
        val ctx = context ?: return
        var id = ArrayList<String>()
        var name = ArrayList<String>()

        // If the city list has not been set yet, the tap opens no dialog.
        registViewModel?.citysLiveData?.value?.let { data ->
            for (city in data) {
                id.add(city.id)
                name.add(city.name)
            }

            val _id = id.toTypedArray()
            val _name = name.toTypedArray()

            val dialog = AlertDialog.Builder(ctx)
            dialog.setTitle("請選擇縣市")
            // The picked city's id and name are passed on, and a second dialog opens for its
            // districts.
            dialog.setItems(_name) { dialog, n ->
                showDistrictsDialog(_id[n], _name[n])
            }
            dialog.show()
        }


    }

    /**
     * Asks the view model to load the districts for the chosen city; the list dialog opens only
     * after the callback reports success.
     */
    private fun showDistrictsDialog(selectedCityId:String, selectedCityName: String) {
        registViewModel?.let { vm ->
            vm.getDistrict(selectedCityId, selectedCityName) {
                // A false result from getDistrict means no district list, so no dialog is shown.
                if (!it) return@getDistrict
                // The load may finish after the fragment is detached, so a missing context ends it
                // quietly.
                val ctx = context ?: return@getDistrict

                var id = ArrayList<String>()
                var name = ArrayList<String>()

                vm.districtLiveData.value?.let { data ->
                    for (d in data) {
                        // Any district whose name contains this text is left out of both lists, so
                        // the indices stay aligned.
                        if (d.name.contains("釣魚台")) continue
                        id.add(d.id)
                        name.add(d.name)
                    }

                    val _id = id.toTypedArray()
                    val _name = name.toTypedArray()

                    val dialog = AlertDialog.Builder(ctx)
                    dialog.setTitle("請選擇行政區")
                    // Only choosing a district stores the city; cancelling here leaves the earlier
                    // choice as it was.
                    dialog.setItems(_name) { dialog, n ->
                        vm.setCityAndDistrict(selectedCityId, selectedCityName, _id[n], _name[n])
                        // The text turns black to mark a chosen value; the new label itself comes
                        // from cityDisplayLiveData.
                        cityText.setTextColor(Color.parseColor("#000000"))
                    }
                    dialog.show()
                }
            }
        }
    }

    /**
     * Opens a Holo-styled date picker that starts at today, and formats the choice as
     * year-month-day for the view model.
     */
    private fun showDateDialog() {
        var cal = Calendar.getInstance()
        this.context?. also {
            dateDialog = DatePickerDialog(
                it,
                android.R.style.Theme_Holo_Light_Dialog,
                { _, year: Int, month: Int, dayOfMonth: Int ->
                    registViewModel?.onDataChange(RegistDataFields.BIRTH, String.format("%4d-%02d-%02d", year, month + 1, dayOfMonth))
                    // The picker's month is zero-based, hence month + 1: month 0 becomes "01". %4d
                    // pads the year to at least four characters.
                    birthdayText.setTextColor(Color.parseColor("#000000"))
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH))

            // latest selectable birthday: today 16 years ago
            val cal2 = Calendar.getInstance()
            // Same month and day as today, sixteen years earlier; dates after that cannot be
            // picked.
            cal2.set(Calendar.getInstance().get(Calendar.YEAR) - 16,
                Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
            // maxDate takes milliseconds, so the Calendar is converted with timeInMillis.
            dateDialog.datePicker.maxDate = cal2.timeInMillis
            dateDialog.show()
        }
    }

    /**
     * Shows a title-less dialog with a transparent window, so only the dialog_login_success layout
     * is visible; the user can dismiss it.
     */
    internal fun showLoginSuccessDialog(){
        this.context?.also {
            var dialog = Dialog(it)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setContentView(R.layout.dialog_login_success)
            dialog.setCancelable(true)
            dialog.show()
        }
    }

    /**
     * Makes the bracketed phrase at the end of the consent text a tappable link that opens an
     * in-app web page.
     */
    private fun setShareText() {
        var sourceString = "我同意示範商城關係企業與合作特約廠商個人資料蒐集、處理及利用告知及同意事項(請詳閱條款內容)"
        // The span below uses a fixed length of 9, which equals the length of this phrase;
        // changing the phrase means changing that number too.
        var pos = sourceString.indexOf("(請詳閱條款內容)")

        var spannable = SpannableString(sourceString)
        // The click is ignored when the fragment has no activity, because the cast and the call
        // are null-safe.
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                (activity as LoginActivity?)?.go2InappWeb("https://www.shop.example/joint-marketing/?view=kiosk")
            }

            // The link keeps main_color and has no underline, overriding the default link look.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.setUnderlineText(false)
                ds.setColor(resources.getColor(R.color.main_color))
            }
        }
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the link from growing if text is inserted at either edge.
        spannable.setSpan(clickableSpan,pos, pos + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        shareText.text = spannable
        // Without LinkMovementMethod, taps never reach the ClickableSpan.
        shareText.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight removes the coloured flash on tap.
        shareText.highlightColor = Color.TRANSPARENT
        shareText.isEnabled = true
    }

    /**
     * The same link treatment as setShareText, applied to two phrases in one sentence, each
     * opening its own page.
     */
    private fun setPromotionText() {
        var sourceString = "註冊即表示你同意數位虛擬卡會員條款且建立虛擬含員好康卡，Demo Pay 錢包使用者同意條款"
        var spannable = SpannableString(sourceString)

        // Positions are searched in the plain string; they match the spannable because both hold
        // the same characters.
        var cs = spannable.toString()
        var pos1 = cs.indexOf("數位虛擬卡會員條款")
        var clickableSpan1 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                (activity as LoginActivity?)?.go2InappWeb("https://www.shop.example/member-clause/?view=kiosk")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.setUnderlineText(false)
                ds.setColor(resources.getColor(R.color.main_color))
            }
        }

        // Both searched phrases are 9 characters long, which is where the + 9 below comes from.
        var pos2 = cs.indexOf("錢包使用者同意條款")
        var clickableSpan2 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                (activity as LoginActivity?)?.go2InappWeb("https://www.shop.example/demo-pay/?view=kiosk")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.setUnderlineText(false)
                ds.setColor(resources.getColor(R.color.main_color))
            }
        }

        // The two spans cover separate ranges, so each tap resolves to exactly one page.
        spannable.setSpan(clickableSpan1,pos1, pos1 + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(clickableSpan2,pos2, pos2 + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Text and movement method are set together; the links are inert without the movement
        // method.
        promotionText.text = spannable
        promotionText.movementMethod = LinkMovementMethod.getInstance()
        promotionText.highlightColor = Color.TRANSPARENT


        promotionText.isEnabled = true
    }
}
