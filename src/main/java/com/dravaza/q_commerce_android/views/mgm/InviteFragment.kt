/*
 * Shows the invite (referral) screen: a five-row list, a share button, a copy button and links to
 * the guide screen. onCreateView inflates the layout and wires the buttons. onStart then rebuilds
 * the list's data source and loads the user's referral code into shareInviteCode. The code comes
 * from local storage through Constants, or else from ApiService, and a fetched code is saved
 * locally for later visits. The share button stays disabled until a code is known. The two content
 * rows prefer text stored in shared preferences and otherwise use the built-in inviteData.
 */
package com.dravaza.q_commerce_android.views.mgm

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.models.mgm.GetReferralCode
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.utils.ghwrecyclerview.GHWIndexPath
import com.dravaza.q_commerce_android.utils.ghwrecyclerview.GHWRecyclerView
import com.dravaza.q_commerce_android.views.MainContainerActivity
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InviteFragment : Fragment() {

    /**
     * Default image, title and content for the two content rows; a row's entry is found at row
     * index minus 3.
     */
    data class InviteData(
        val image: Int, // 圖片資源的 ID
        val title: String,
        val content: String
    )

    /**
     * Its lateinit views are set in getItemViewHolder right after construction, before getItemView
     * reads them.
     */
    class InviteContentCellViewHolder(v: View):GHWRecyclerView.GHWViewHolder(v) {
        lateinit var imageView: ImageView
        lateinit var textTitle: TextView
        lateinit var textContent: TextView
    }

    /**
     * Holder for row 1, whose linear layout opens the invite list when tapped.
     */
    class InviteRecordCellViewHolder(v: View):GHWRecyclerView.GHWViewHolder(v) {
        lateinit var recordLinear: LinearLayout
    }

    /**
     * Order matters: entry 0 pairs with the indexZoneB text and entry 1 with indexZoneC, for rows
     * 3 and 4.
     */
    val inviteData = listOf(
        InviteData(R.mipmap.index_invite_icon01, "您可享$100折扣優惠", "消費滿$499即可享＄100折扣優惠(部份商品不適用)"),
        InviteData(R.mipmap.index_invite_icon02, "您好友可享$100折扣優惠", "首筆訂單消費滿$200即可享$100折扣優惠(部份商品不適用)")
    )

    private lateinit var inviteTable: GHWRecyclerView
    private lateinit var txtInvite: TextView
    /**
     * Stays empty until getInviteCode finds a code; the share and copy actions read it at click
     * time.
     */
    private var shareInviteCode: String = ""
    private lateinit var textInviteCode: TextView
    private lateinit var howToUseText: TextView
    private lateinit var howToUseImage: ImageView



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_invite, container, false)
        inviteTable = view.findViewById(R.id.table_invite)
        inviteTable.isNestedScrollingEnabled = true
        txtInvite = view.findViewById(R.id.inviteActionBtn)
        // Enabled only once getInviteCode has a code, so the share text is never built before one
        // is known.
        txtInvite.isEnabled = false
        txtInvite.setOnClickListener {
            // The link and message are built at click time, so they use whatever code is current
            // then.
            var shareUrl = "https://shop.example/?invite_code=" + shareInviteCode
            var shareContent = "\uD83D\uDEF5家速配新會員限定！\n首筆訂單滿 \$200 立折 \$100 \uD83D\uDCA5\n於結帳輸入我的邀請碼【" + shareInviteCode + "】\n立即幫你省一筆，需遵守活動規範。\uD83D\uDC49" + shareUrl

            Constants.shareApp(context, shareContent, "")
        }
        //copyTextButton
        view.findViewById<Button>(R.id.copyButton).setOnClickListener {
            Constants.copyTextToClipboard(context, shareInviteCode)
            (context as MainContainerActivity).customAlertOn("已複製到手機剪貼簿", false, null, null)
        }

        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            // popBackStack after the state is saved throws IllegalStateException, so the tap is
            // ignored instead.
            if (!parentFragmentManager.isStateSaved) {
                parentFragmentManager.popBackStack()
            }
        }

        textInviteCode = view.findViewById(R.id.inviteCodeText)
        howToUseText = view.findViewById(R.id.txt_how)
        howToUseImage = view.findViewById(R.id.img_howto_info)
        // The text and the icon below both open the same guide screen.
        howToUseText.setOnClickListener {
            activity?.let {
                (it as MainContainerActivity).go2MGMGuide(null)
            }
        }

        howToUseImage.setOnClickListener {
            activity?.let {
                (it as MainContainerActivity).go2MGMGuide(null)
            }
        }

        return view
    }

    /**
     * onStart runs each time the fragment becomes visible, including the return from
     * InviteListFragment via the back stack. On each run the data source is reassigned and the
     * code is checked again. After one successful fetch, the saved code takes the local path and
     * no request is made.
     */
    override fun onStart() {

        super.onStart()

        prepareUI()

        getInviteCode()


    }


    /**
     * Takes the saved code first. If it is empty, one network request fills the field and the
     * label, saves the code and enables sharing.
     */
    private fun getInviteCode() {
        val inviteCode = Constants.getSelfInviteCode(context)
        // For example, a saved "ABC123" is shown at once and the method returns before any
        // request.
        if (inviteCode.isNotEmpty()) {
            shareInviteCode = inviteCode
            textInviteCode.text = shareInviteCode
            txtInvite.isEnabled = true
            return
        }

        // This lazy delegate is local, so each call that reaches here builds a new ApiService on
        // its first access below.
        val qCommerceApi: ApiService by lazy {
            ApiService(context)
        }

        // The callback runs after the request finishes, possibly after the user has left this
        // screen.
        qCommerceApi.getMGMInviteCode().enqueue(object : Callback<GetReferralCode> {
            override fun onResponse(
                call: Call<GetReferralCode>,
                response: Response<GetReferralCode>
            ) {
                val body = response.body()
                // A null body, as with an error HTTP status, is ignored and the screen is left
                // unchanged.
                if (body != null) {
                    // The status code inside the body is a string and is checked apart from the
                    // HTTP status.
                    if (body.code == "200") {
                        shareInviteCode = body.data.referralCode
                        textInviteCode.text = body.data.referralCode
                        // Saving the code lets the next getInviteCode take the local path.
                        Constants.saveSelfInviteCode(context, body.data.referralCode)
                        txtInvite.isEnabled = true
                    } else {
                        // Left out once the fragment is detached, as the answer may come after.
                        context?.let {
                            (it as MainContainerActivity).customAlertOn(
                                body.message,
                                false,
                                null,
                                null
                            )
                        }

                    }
                }
            }
            // A failed request is ignored: the share button stays disabled and the code label is
            // unchanged.
            override fun onFailure(call: Call<GetReferralCode>, t: Throwable) {

            }
        })
    }




    /**
     * Supplies the rows through the GHWRecyclerView delegate and data source. Taps are handled by
     * listeners set in getItemView, not by the delegate.
     */
    private fun prepareUI() {
        val delegate = object : GHWRecyclerView.Delegate {
            override fun didSelectRowAtIndexPath(cell: View, indexPath: GHWIndexPath) {

            }

            override fun didLongPressRowAtIndexPath(cell: View, indexPath: GHWIndexPath) {

            }
        }

        inviteTable.delegate = delegate

        val dataSource = object : GHWRecyclerView.DataSource {
            override fun getSectionViewHolder(
                cell: RecyclerView,
                section: Int
            ): RecyclerView.ViewHolder? {
                // No section header view is provided.
                return null
            }

            override fun getSectionView(holder: RecyclerView.ViewHolder?, section: Int) {

            }

            override fun getItemViewHolder(
                cell: RecyclerView,
                indexPath: GHWIndexPath?
            ): RecyclerView.ViewHolder {
                // The cells below are inflated with no parent, so these params set here are what
                // make each cell fill the width and wrap its height.
                val lp = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

                // Rows map to cells like this: row 0 is the top item, row 1 is the record link,
                // row 2 is a title, and any other row (3 or 4) is a content cell.
                if (indexPath != null && indexPath.row == 0) {
                    val v = layoutInflater.inflate(R.layout.cell_invite_item, null)
                    v.layoutParams = lp
                    return GHWRecyclerView.GHWViewHolder(v)
                } else if (indexPath != null && indexPath.row == 1) {
                    val v = layoutInflater.inflate(R.layout.cell_invite_record, null)
                    v.layoutParams = lp
                    val invite_record_holder = InviteRecordCellViewHolder(v)
                    invite_record_holder.recordLinear = v.findViewById(R.id.ll_invite_record)
                    return invite_record_holder
                } else if (indexPath != null && indexPath.row == 2) {
                    val v = layoutInflater.inflate(R.layout.cell_invite_title, null)
                    v.layoutParams = lp
                    return GHWRecyclerView.GHWViewHolder(v)
                } else {
                    val v = layoutInflater.inflate(R.layout.cell_invite_content, null)
                    v.layoutParams = lp
                    val invite_holder = InviteContentCellViewHolder(v)
                    invite_holder.imageView = v.findViewById(R.id.imgView)
                    invite_holder.textTitle = v.findViewById(R.id.titleLabel)
                    invite_holder.textContent = v.findViewById(R.id.contentLabel)
                    return invite_holder
                }
            }

            // There are three fixed rows plus two content rows, which use inviteData[0] and
            // inviteData[1].
            override fun numberOfRowsInSection(
                cell: GHWRecyclerView.GHWRecyclerAdapter,
                section: Int
            ): Int {
                return 5
            }

            override fun numberOfSectionsInListView(cell: GHWRecyclerView.GHWRecyclerAdapter): Int {
                return 0
            }

            // Binds by row: row 1 gets its click listener, and rows above 2 get their text and
            // image. Rows 0 and 2 need no binding.
            override fun getItemView(holder: RecyclerView.ViewHolder?, indexPath: GHWIndexPath?) {
                if (holder != null) {
                    if (indexPath != null && indexPath.row == 1) {
                        if (holder is InviteRecordCellViewHolder) {
                            // The listener is set again on every bind, replacing the previous one.
                            holder.recordLinear.setOnClickListener {
                                if (parentFragmentManager.isStateSaved) { //the activity already saved its information before activity destroy
                                    // 不執行後續動作
                                } else {
                                    val fragmentManager = parentFragmentManager
                                    val fragmentTransaction = fragmentManager.beginTransaction()
                                    // The list fragment goes into frame_container and is added to
                                    // the back stack, so Back returns here and onStart runs again.
                                    fragmentTransaction.replace(
                                        R.id.frame_container,
                                        InviteListFragment()
                                    )
                                    fragmentTransaction.addToBackStack(null)
                                    fragmentTransaction.commit()
                                }
                            }
                        }
                    } else if (indexPath != null && indexPath.row > 2 && holder is InviteContentCellViewHolder) {
                        // These start as empty objects, so optString gives "" for a missing zone
                        // and the default text is used.
                        var cmsJSONZoneB = JSONObject()
                        var cmsJSONZoneC = JSONObject()
                        context?.let {
                            // The stored JSON is read and parsed again on every bind of a content
                            // row.
                            val json = it.getSharedPreferences("JSPAPP_PREF", Context.MODE_PRIVATE).getString("MGM_GUIDE_CONTENT_KEY", "") ?: ""
                            if (json.isNotEmpty()) {
                                // If indexZoneB is missing, the outer catch skips indexZoneC too;
                                // if only indexZoneC is missing, zone B still applies.
                                try {
                                    val jsonObject = JSONObject(json)
                                    cmsJSONZoneB = jsonObject.getJSONObject("indexZoneB")
                                    try {
                                        cmsJSONZoneC = jsonObject.getJSONObject("indexZoneC")
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        // Row 3 gives index 0 and is paired with zone B; row 4 gives index 1 and
                        // is paired with zone C.
                        val imageIdx = indexPath.row - 3
                        val data = inviteData[imageIdx]
                        // Stored text is used only when both title and content are non-empty;
                        // otherwise both default strings are used.
                        when {
                            (imageIdx == 0) && (cmsJSONZoneB.optString("title").isNotEmpty()) && (cmsJSONZoneB.optString("content").isNotEmpty()) -> {
                                //承上，若有CMS文字，則使用CMS文字內容
                                holder.textTitle.text = cmsJSONZoneB.optString("title")
                                holder.textContent.text = cmsJSONZoneB.optString("content")
                            }
                            (imageIdx == 1) && (cmsJSONZoneC.optString("title").isNotEmpty()) && (cmsJSONZoneC.optString("content").isNotEmpty()) -> {
                                //承上，若有CMS文字，則使用CMS文字內容
                                holder.textTitle.text = cmsJSONZoneC.optString("title")
                                holder.textContent.text = cmsJSONZoneC.optString("content")
                            }
                            else-> {
                                //當沒有CMS內容，那改使用預設的圖文內容
                                holder.textTitle.text = data.title
                                holder.textContent.text = data.content

                            }
                        }

                        // The image always comes from inviteData, even when the stored text
                        // replaces the title and content.
                        holder.imageView.setImageResource(data.image)
                    }
                }
            }
        }

        inviteTable.dataSource = dataSource
    }
}
