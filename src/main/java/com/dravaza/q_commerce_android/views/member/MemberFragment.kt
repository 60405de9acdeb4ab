/*
 * Builds the member account screen. It fills the name, masked mobile, point balances and
 * membership badges first from member JSON cached by UserInfoManager, then again each time
 * MemberViewModel publishes member data. MaintainViewModel supplies maintenance info whose
 * test-account list, together with the stored member, feeds checkIsTestAccount. onCreateView also
 * compares a cached maintenance window with the current time and opens MaintainActivity inside it,
 * and wires the menu cells to MainContainerActivity navigation or an external viewer. Each onStart
 * checks connectivity, may call the rating flow, and asks both view models to fetch, which drives
 * the observers registered in onCreateView.
 */
package com.dravaza.q_commerce_android.views.member

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks
import com.google.gson.Gson
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.models.index.TicketData
import com.dravaza.q_commerce_android.models.maintain.MaintainData
import com.dravaza.q_commerce_android.models.maintain.MaintainModel
import com.dravaza.q_commerce_android.models.member.MemberData
import com.dravaza.q_commerce_android.networkactivity
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.viewmodels.maintain.MaintainViewModel
import com.dravaza.q_commerce_android.viewmodels.member.MemberViewModel
import com.dravaza.q_commerce_android.views.MainContainerActivity

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Must be hosted by MainContainerActivity, since most handlers and openRate cast activity to it
 * directly and the cast throws under any other host.
 */
class MemberFragment : Fragment() {
    /**
     * Inflated layout kept so setMemberTag can reach its views; while it is null, setMemberTag's
     * safe calls do nothing.
     */
    private var root: View? = null
    internal var memberViewModel: MemberViewModel? = null
    private var maintainViewModel: MaintainViewModel? = null
    /**
     * Latest member from the LiveData observer; checkIsTestAccount reads its mobile number.
     */
    private var memberData: MemberData? = null
    /**
     * Stays null until the maintain LiveData emits, and while null checkIsTestAccount returns
     * false.
     */
    private var infoData: MaintainData? = null
    private var blockOpenOpint: ConstraintLayout? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.layout_member, container, false)
        this.root = root
        // Renders the cached member at once, so the screen is filled before the fetch started in
        // onStart returns; the !! throws if the fragment has no activity.
        val memberJson = UserInfoManager.getInstance().getMemberData((activity as MainContainerActivity?)!!, false)
        if (memberJson != null) {
            val gson = Gson()
            val userData = gson.fromJson(memberJson, MemberData::class.java)
            root.findViewById<TextView>(R.id.txt_name).text =  userData.name
            // Masks characters 4 to 6, e.g. 0912345678 becomes 0912***678; a mobile shorter than 7
            // characters makes replaceRange throw.
            root.findViewById<TextView>(R.id.txt_phone).text =  userData.mobile.replaceRange(4, 7, "***")
            // Groups thousands with no decimals, e.g. 1234567 shows as 1,234,567.
            var formatter = DecimalFormat("#,###,###,###")
            root.findViewById<TextView>(R.id.txt_point).text = formatter.format(userData.hkPoint)
            setMemberTag(userData)
            // Open Point keeps up to two decimals, e.g. 1234.5 shows as 1,234.5 and 1234.567
            // rounds to 1,234.57.
            formatter = DecimalFormat("#,###,###,###.##")
            root.findViewById<TextView>(R.id.txt_open_point).text = formatter.format(userData.opPoint)
        }

        memberViewModel = ViewModelProvider(this).get(MemberViewModel::class.java)
        maintainViewModel = ViewModelProvider(this).get(MaintainViewModel::class.java)

        blockOpenOpint = root.findViewById(R.id.constraintlayout_open_point)
        // Ignores its argument and rereads the view model's current value, repeating the cached
        // render above with fresh data.
        val memberDataObserve = Observer<MemberData> {memberData ->
            val model = memberViewModel
            if (model != null) {
                val data = model.memberData.value
                if (data != null) {
                    root.findViewById<TextView>(R.id.txt_name).text =  data.name
                    root.findViewById<TextView>(R.id.txt_phone).text  =  data.mobile.replaceRange(4, 7, "***")
                    var formatter = DecimalFormat("#,###,###,###")
                    root.findViewById<TextView>(R.id.txt_point).text = formatter.format(data.hkPoint)
                    setMemberTag(data)
                    formatter = DecimalFormat("#,###,###,###.##")
                    root.findViewById<TextView>(R.id.txt_open_point).text = formatter.format(data.opPoint)
                    // Stored before the test-account check that reads it; the check runs only
                    // here, so it uses whatever infoData holds when member data arrives.
                    this.memberData = data
                    // 檢查是否需要顯示 Open Point 區塊
                    if (checkIsTestAccount()) {
                        blockOpenOpint?.visibility = View.VISIBLE
                    }
                }
            }
        }

        // 綁定 Live Data
        memberViewModel!!.memberData.observe(viewLifecycleOwner, memberDataObserve)
        // The maintenance info lists the Open Point test accounts checkIsTestAccount reads.
        maintainViewModel!!.maintainData.observe(viewLifecycleOwner) { infoData = it }
        blockOpenOpint?.visibility = View.VISIBLE

        // Parses the cached window with this pattern in the device locale; a missing or malformed
        // bound throws inside runCatching and is only logged.
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
        val now = Date()
        val prefs = activity?.getSharedPreferences("JSPAPP_PREF", Context.MODE_PRIVATE)
        // An absent key returns the empty default, so no maintenance check is made.
        val dataStr = prefs?.getString("MAINENANCE_KEY", "")
        if (!dataStr.isNullOrEmpty()) {
            val gson = Gson()
            val obj = gson.fromJson(dataStr, MaintainModel::class.java)
            val data = obj.data

            // 安全解析時間
            runCatching {
                val startDate = sdf.parse(data.underConstructionPeriodStart)
                val endDate = sdf.parse(data.underConstructionPeriodEnd)
                // Both bounds are exclusive: a time exactly equal to the start or end does not
                // open the maintenance screen.
                if (now.after(startDate) && now.before(endDate)) {
                    val intent = Intent(
                        context,
                        com.dravaza.q_commerce_android.MaintainActivity::class.java
                    )
                    // The maintenance description reaches MaintainActivity under the message
                    // extra.
                    intent.putExtra("message", data.underConstructionDescription)
                    startActivity(intent)
                }
            }.onFailure { e ->
                Log.e("MemberFragment", "Date parsing error: ${e.message}")
            }
        }

        // 設定各個點擊事件監聽器
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<ImageButton>(R.id.btn_back)) {
            (activity as MainContainerActivity).popBack()
        }
        // The title text acts as a second back button.
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<TextView>(R.id.txt_navTitle)) {
            (activity as MainContainerActivity).popBack()
        }
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_maintain)) {
            (activity as MainContainerActivity).go2MemberMaintain()
        }
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_order)) {
            (activity as MainContainerActivity).go2Order()
        }
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_invite)) {
            (activity as MainContainerActivity).go2MGM()
        }

        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_ticket)) {
            (activity as MainContainerActivity).goMyCoupon()
        }
        // Shows the coupon count badge once the ticket list arrives, e.g. three tickets display 3;
        // an empty list still makes the badge visible with 0, while a null value leaves it as the
        // layout set it.
        val myTicketObserve = Observer<List<TicketData>> {
            val model = memberViewModel
            if (model != null) {
                val data = model.ticketData.value
                if (data != null) {
                    root.findViewById<TextView>(R.id.txt_ticket_count).visibility = View.VISIBLE
                    root.findViewById<TextView>(R.id.txt_ticket_count).text = data.size.toString()
                }
            }
        }
        memberViewModel!!.ticketData.observe(viewLifecycleOwner, myTicketObserve)

        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_return)) {
            (activity as MainContainerActivity).go2Refund()
        }
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_receiver)) {
            (activity as MainContainerActivity).go2Receiver()
        }
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_taxId)) {
            (activity as MainContainerActivity).go2TaxId()
        }
        // The string picks the in-app web page; this cell and the terms, privacy and return-notice
        // cells differ only by it.
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_shopInfo)) {
            (activity as MainContainerActivity).go2InappWebWithContentAssetId("member-shopping-notice")
        }
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_faq)) {
            // Opens through ACTION_VIEW in whatever app handles the link rather than the in-app
            // web view; startActivity throws ActivityNotFoundException if none does.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://online.shop.example/zh/faq/"))
            startActivity(intent)
        }
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_storeList)) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/stores/"))
            startActivity(intent)
        }
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_my_recipe)) {
            (activity as MainContainerActivity).go2MyRecipe()
        }
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_terms)) {
            (activity as MainContainerActivity).go2InappWebWithContentAssetId("member-service-terms")
        }
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_privacy)) {
            (activity as MainContainerActivity).go2InappWebWithContentAssetId("member-privacy")
        }
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_returnInfo)) {
            (activity as MainContainerActivity).go2InappWebWithContentAssetId("return-notice")
        }
        InstrumentationCallbacks.setOnClickListenerCalled(root.findViewById<FrameLayout>(R.id.cell_logout)) {
            val currentActivity = activity
            // Compares the exact class, so a subclass of MainContainerActivity gets no logout
            // dialog.
            if (currentActivity != null && currentActivity.javaClass == MainContainerActivity::class.java) {
                (currentActivity as MainContainerActivity).customAlertOn("確定登出嗎？", true, {
                    // Local user info is cleared and login opened only when doLogout invokes this
                    // callback, not when the dialog is confirmed.
                    memberViewModel?.doLogout{
                        UserInfoManager.getInstance().logout(currentActivity)
                        currentActivity.go2Login()
                    }
                }, null)
            }
        }

        root.findViewById<TextView>(R.id.txt_version).text = "版本 1.0.79"
        return root;
    }

    /**
     * True only when a mobile is known, the list is non-empty and holds that exact string, e.g.
     * mobile 0912345678 with list [0912345678] gives true, while a null memberData or infoData
     * gives false.
     */
    fun checkIsTestAccount(): Boolean {
        val phoneNumber = memberData?.mobile ?: ""
        val opTestAccounts = infoData?.opTestEnableAccounts ?: listOf<String>()
        return phoneNumber != "" && opTestAccounts.size > 0 && opTestAccounts.contains(phoneNumber)
    }

    // 設定會員標籤（VIP 或一般會員，OP 會員）
    fun setMemberTag(data: MemberData) {
        // Exactly one of the VIP and normal labels is visible; any isvip value other than 1 counts
        // as normal.
        if (data.isvip == 1) {
            root?.findViewById<TextView>(R.id.txt_vip_value)?.visibility = View.VISIBLE
            root?.findViewById<TextView>(R.id.txt_normal_value)?.visibility = View.GONE
        } else {
            root?.findViewById<TextView>(R.id.txt_vip_value)?.visibility = View.GONE
            root?.findViewById<TextView>(R.id.txt_normal_value)?.visibility = View.VISIBLE
        }
        // The OP badge is independent of VIP status and is shown only when isop equals 1.
        if (data.isop == 1) {
            root?.findViewById<ImageView>(R.id.img_op_value)?.visibility = View.VISIBLE
        } else {
            root?.findViewById<ImageView>(R.id.img_op_value)?.visibility = View.GONE
        }
    }

    override fun onStart() {
        InstrumentationCallbacks.onStartCalled(this)
        super.onStart()
        // checkNetwork may finish the activity; nothing else then runs.
        checkNetwork()
        if (activity?.isFinishing == true) return
        // Reached only with a live activity; the fetches below deliver their results to the
        // observers registered in onCreateView.
        openRate()
        memberViewModel?.fetchData()
        memberViewModel?.getMyTicket()
        maintainViewModel?.fetchData()
    }

    private fun checkNetwork() {
        // A null activeNetworkInfo means no active network and counts as offline, the same as a
        // network that is not connected.
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val managerInfo = manager.activeNetworkInfo
        if (managerInfo == null || !managerInfo.isConnected) {
            val intent = Intent(context, networkactivity::class.java)
            // Opens networkactivity and finishes the host, which onStart detects through
            // isFinishing.
            startActivity(intent)
            activity?.finish()
        }
    }

    private fun openRate() {
        val standardActivity = activity as MainContainerActivity
        val defaultRateTime = UserInfoManager.getInstance().getOpenRateTime(standardActivity)
        // Current time in seconds as a Double, compared with the stored rate time, e.g. stored
        // 1000 and now 1500 schedules a new time and calls reviewManager, while now 900 does
        // nothing.
        val timestamp = Date().time / 1000.0

        if (defaultRateTime > 0 && timestamp > defaultRateTime) {
            val nextRateTime = UserInfoManager.getInstance().getNextMonthTime(defaultRateTime)
            // The new time comes from getNextMonthTime on the old stored value, not on the current
            // time, and is truncated to Long before saving.
            UserInfoManager.getInstance().saveOpenRateTime(standardActivity, nextRateTime.toLong())
            UserInfoManager.getInstance().reviewManager(standardActivity)
        } else if (defaultRateTime == 0L) {
            UserInfoManager.getInstance().defaultRateTime(standardActivity);
            UserInfoManager.getInstance().reviewManager(standardActivity)
        }
    }

    /**
     * Each lifecycle override reports to InstrumentationCallbacks before calling super, and
     * onStart does the same before its own work.
     */
    override fun onPause() {
        InstrumentationCallbacks.onPauseCalled(this)
        super.onPause()
    }

    override fun onResume() {
        InstrumentationCallbacks.onResumeCalled(this)
        super.onResume()
    }
    override fun onStop() {
        InstrumentationCallbacks.onStopCalled(this)
        super.onStop()
    }
}
