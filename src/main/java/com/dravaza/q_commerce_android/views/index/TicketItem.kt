/*
 * Builds one coupon card from a TicketData. The init block fills the texts, wires the detail and
 * take buttons, and draws the state. take sends the claim, copies the server's isOwner and
 * isIssuedAll into the same item, and redraws through showState, so the card and its item stay in
 * step. Alerts only appear when the context is a MainContainerActivity; in any other context they
 * are skipped.
 */
package com.dravaza.q_commerce_android.views.index

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.models.index.GetTicketModel
import com.dravaza.q_commerce_android.models.index.TicketData
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.views.MainContainerActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One coupon card of the home page: its texts, its details, and "take" to claim it. A claimed or
 * used-up coupon can't be taken.
 */
class TicketItem(private val context: Context?, private val item: TicketData) {

    val view: View = LayoutInflater.from(context).inflate(R.layout.cell_index_ticket_item, null, false)

    init {
        view.findViewById<TextView>(R.id.txt_ticket_name).text = item.couponName
        view.findViewById<TextView>(R.id.txt_ticket_name_desc).text = item.lastWord
        view.findViewById<TextView>(R.id.txt_ticket_top_desc).text = item.couponTitle
        view.findViewById<TextView>(R.id.txt_ticket_bottom_desc).text = item.couponBottomDescription
        view.findViewById<TextView>(R.id.txt_ticket_expire).text = item.dateDesc
        view.findViewById<TextView>(R.id.btn_ticket_detail).setOnClickListener {
            (context as? MainContainerActivity)?.customTicketDetailAlertOn(item.couponDescription, false, null, null)
        }
        view.findViewById<TextView>(R.id.txt_ticket_take).setOnClickListener { take() }
        showState()
    }

    private fun showState() {
        val takeText = view.findViewById<TextView>(R.id.txt_ticket_take)
        // Owned wins: with isOwner and isIssuedAll both true, the claimed label shows; with only
        // isIssuedAll, the used-up label shows; with neither, the take label shows.
        takeText.text = if (item.isOwner) "已領取" else if (item.isIssuedAll) "已領完" else "領取"
        takeText.isEnabled = !item.isOwner && !item.isIssuedAll
        // The dim overlay shows only for a used-up coupon that the member doesn't own, so an owned
        // coupon stays undimmed.
        view.findViewById<ImageView>(R.id.img_disable_bg).visibility =
            if (item.isIssuedAll && !item.isOwner) View.VISIBLE else View.GONE
    }

    private fun take() {
        // Without a context, no request is made.
        val ctx = context ?: return
        ApiService(ctx).getTicketAPI(item.id).enqueue(object : Callback<GetTicketModel> {
            override fun onResponse(call: Call<GetTicketModel>, response: Response<GetTicketModel>) {
                // A null body leaves the card unchanged.
                val body = response.body() ?: return
                if (body.code != "200" || body.data.error) {
                    (ctx as? MainContainerActivity)?.customAlertOn(body.data?.message ?: body.reason, false, null, null)
                    return
                }
                // The item is changed in place, so whoever holds it sees the claimed state too.
                item.isIssuedAll = body.data.isIssuedAll
                item.isOwner = body.data.isOwner
                showState()
            }

            override fun onFailure(call: Call<GetTicketModel>, t: Throwable) {
                (ctx as? MainContainerActivity)?.customAlertOn("系統異常，請稍後再試", false, null, null)
            }
        })
    }
}
