/*
 * Shows the signed-in user's successful invite rewards in a GHWRecyclerView, with a success count
 * and reward total above it and an empty-state view when there are none. onCreateView binds the
 * views; each onStart installs the table's delegate and data source and then asks ApiService for
 * the invite detail. The Retrofit callback replaces arrInviteRecord with the rewards whose status
 * is 1, updates the counters and reloads the table, which reads rows back from that list.
 * prepareUI must run before the response arrives, since reloadData relies on the data source it
 * sets.
 */
package com.dravaza.q_commerce_android.views.mgm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.models.mgm.MgmDetail
import com.dravaza.q_commerce_android.models.mgm.RewardsData
import com.dravaza.q_commerce_android.models.mgm.StatisticsData
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.utils.ghwrecyclerview.GHWIndexPath
import com.dravaza.q_commerce_android.utils.ghwrecyclerview.GHWRecyclerView
import com.dravaza.q_commerce_android.views.MainContainerActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InviteListFragment : Fragment() {

    private lateinit var inviteListTable: GHWRecyclerView
    private lateinit var txtInvitedSuccess: TextView
    private lateinit var txtInvitedRewards: TextView

    private lateinit var emptyView: ConstraintLayout

    /**
     * Rows of the table, filled only by the network callback and read by the data source by row
     * index.
     */
    private var arrInviteRecord = arrayListOf<RewardsData>()
    /**
     * Last statistics received from the server, replaced on each successful response.
     */
    private var inviteState: StatisticsData = StatisticsData(0, 0)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.layout_invite_list, container, false)

        inviteListTable = root.findViewById(R.id.table_invite_list)
        inviteListTable.isNestedScrollingEnabled = true

        emptyView = root.findViewById(R.id.empty_state)

        val btnBack = root.findViewById<Button>(R.id.back_button)
        btnBack.setOnClickListener{
            // popBackStack throws IllegalStateException once the manager has saved its state, so a
            // tap that lands after onSaveInstanceState is ignored.
            if (!parentFragmentManager.isStateSaved) {
                parentFragmentManager.popBackStack()
            }
        }

        txtInvitedSuccess = root.findViewById(R.id.mgm_invite_success)
        txtInvitedRewards = root.findViewById(R.id.mgm_reward_total)

        return root
    }

    private fun getInviteDetail(){
        // The lazy delegate builds the ApiService on its first use on the next line, and each call
        // of this method builds a new one.
        val qCommerceApi by lazy { ApiService(context) }
        qCommerceApi.getMGMInviteDetail().enqueue(object : Callback<MgmDetail> {
            // A failed request changes nothing on screen, so the list and counters keep whatever
            // they last showed.
            override fun onFailure(call: Call<MgmDetail>, t: Throwable) {

            }
            override fun onResponse(
                call: Call<MgmDetail>,
                response: Response<MgmDetail>
            ) {
                // A response with no body is ignored in the same way as a failure.
                val result = response.body()
                if (result != null) {
                    // On a non-"200" code the server message is shown (unless the fragment is
                    // detached by then), and the list and counters keep their previous values.
                    if(result.code != "200"){
                        // The host activity is cast to MainContainerActivity, so this fragment
                        // expects to be shown inside it.
                        context?.let { (it as MainContainerActivity).customAlertOn(result.message, false, null, null) }
                        return
                    }

                    // Empty-state visibility is decided on the rewards the list shows (status 1).
                    inviteListTable.visibility = if (result.data.rewards.none { f -> f.rewardStatus == 1 }) View.GONE else View.VISIBLE
                    emptyView.visibility = if (result.data.rewards.none { f -> f.rewardStatus == 1 }) View.VISIBLE else View.GONE

                    arrInviteRecord.clear()
                    // Only status-1 rewards reach the list, and the old rows are cleared first so
                    // repeated onStart calls don't duplicate entries.
                    arrInviteRecord.addAll(result.data.rewards.filter { f -> f.rewardStatus == 1 } )
                    inviteState = result.data.statistics
                    txtInvitedSuccess.text = result.data.statistics.successCount.toString()
                    txtInvitedRewards.text = result.data.statistics.totalReward.toString()
                    inviteListTable.reloadData()
                }
            }
        })
    }

    private fun prepareUI(){

        inviteListTable.delegate = object : GHWRecyclerView.Delegate{
            override fun didSelectRowAtIndexPath(view: View?, indexPath: GHWIndexPath?) {

            }

            override fun didLongPressRowAtIndexPath(view: View?, indexPath: GHWIndexPath?) {

            }
        }

        inviteListTable.dataSource = object : GHWRecyclerView.DataSource{
            override fun numberOfSectionsInListView(adapter: GHWRecyclerView.GHWRecyclerAdapter?): Int {
                return 0
            }

            override fun numberOfRowsInSection(
                adapter: GHWRecyclerView.GHWRecyclerAdapter?,
                section: Int
            ): Int {

                // Row count follows the list size, which becomes 0 before the first response
                // arrives.
                return arrInviteRecord.count()
            }

            override fun getSectionViewHolder(
                view: RecyclerView?,
                section: Int
            ): RecyclerView.ViewHolder? {
                return null
            }

            override fun getSectionView(view: RecyclerView.ViewHolder?, section: Int) {

            }

            override fun getItemViewHolder(
                cell: RecyclerView?,
                indexPath: GHWIndexPath?
            ): RecyclerView.ViewHolder {
                val lp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Inflating with no parent drops the layout parameters of the cell's root, so
                // match-parent width and wrap-content height are set explicitly on the line after.
                val view = layoutInflater.inflate(R.layout.cell_invite_list, null)
                view.layoutParams = lp

                val itemViewHolder = InviteListViewHolder(view)

                itemViewHolder.txtName = view.findViewById(R.id.invite_name_value)

                itemViewHolder.txtDate = view.findViewById(R.id.invite_date_value)

                itemViewHolder.txtAccount = view.findViewById(R.id.invite_accout_title_value)

                itemViewHolder.txtReward = view.findViewById(R.id.reward_value)

                itemViewHolder.txtStatusSuccess = view.findViewById(R.id.invite_status_success)
                itemViewHolder.txtStatusNotYet = view.findViewById(R.id.invite_status_not_yet)
                itemViewHolder.txtStatusPending = view.findViewById(R.id.invite_status_pending)

                itemViewHolder.imgBg = view.findViewById(R.id.invite_list_bg)
                itemViewHolder.imgLine = view.findViewById(R.id.invite_list_bottom_line)

                return itemViewHolder
            }

            override fun getItemView(
                holder: RecyclerView.ViewHolder?,
                indexPath: GHWIndexPath?
            ) {
                // Holders of any other type are left untouched.
                if(holder == null || holder !is InviteListViewHolder) return

                // A missing index path falls back to the first row.
                val row = indexPath?.row?: 0

                val item = arrInviteRecord[row]

                holder.txtName.text = item.referredName

                holder.txtDate.text = item.orderTime

                holder.txtAccount.text = item.referredPhoneNum

                // The amount gets a leading plus sign, so 50 is shown as "+50".
                holder.txtReward.text = "+" + item.rewardAmount

                // Each known status shows exactly one of the three badges; any other value leaves
                // the badges as a recycled holder last set them.
                when (item.rewardStatus) {
                    1 -> {
                        holder.txtStatusSuccess.visibility = View.VISIBLE
                        holder.txtStatusNotYet.visibility = View.GONE
                        holder.txtStatusPending.visibility = View.GONE
                    }
                    2 -> {
                        holder.txtStatusSuccess.visibility = View.GONE
                        holder.txtStatusNotYet.visibility = View.VISIBLE
                        holder.txtStatusPending.visibility = View.GONE
                    }
                    3 -> {
                        holder.txtStatusSuccess.visibility = View.GONE
                        holder.txtStatusNotYet.visibility = View.GONE
                        holder.txtStatusPending.visibility = View.VISIBLE
                    }
                }

                if (arrInviteRecord.size == 1) { // round on all corner
                    holder.imgBg.setBackgroundResource(R.drawable.cell_invite_list_round)
                    holder.imgLine.visibility = View.GONE
                }else{
                    // With several rows, the first gets rounded top corners, the last rounded
                    // bottom corners and the rest none; for three rows, rows 0 and 1 show the
                    // divider line and row 2 does not.
                    if(row == 0){
                        holder.imgLine.visibility = View.VISIBLE
                        holder.imgBg.setBackgroundResource(R.drawable.cell_invite_list_top_round)
                    }else if(row == (arrInviteRecord.size -1)){
                        holder.imgLine.visibility = View.GONE
                        holder.imgBg.setBackgroundResource(R.drawable.cell_invite_list_bottom_round)
                    } else {
                        holder.imgLine.visibility = View.VISIBLE
                        holder.imgBg.setBackgroundResource(R.drawable.cell_invite_list_no_round)
                    }
                }
            }

        }
    }

    /**
     * Runs on every return to the started state, so the data source is reinstalled and the invite
     * detail fetched again each time.
     */
    override fun onStart() {
        super.onStart()
        prepareUI()
        getInviteDetail()
    }

    /**
     * Holds the cell views found in getItemViewHolder; every field must be assigned there before
     * getItemView reads it, or Kotlin throws UninitializedPropertyAccessException.
     */
    class InviteListViewHolder(v: View) : GHWRecyclerView.GHWViewHolder(v) {
        lateinit var txtName: TextView
        lateinit var txtDate: TextView
        lateinit var txtAccount: TextView
        lateinit var txtReward: TextView
        lateinit var txtStatusSuccess: ConstraintLayout
        lateinit var txtStatusNotYet: ConstraintLayout
        lateinit var txtStatusPending: ConstraintLayout
        lateinit var imgBg: ImageView
        lateinit var imgLine: ImageView

    }

}
