/*
 * Runnable that sets the delivery-time text for an order. It compares an epoch-seconds estimate
 * with the current time. It shows a ready-for-pickup notice, a delay notice, or the minutes
 * remaining. When shippingModel is "1", the remaining-minutes text comes from the fragment.
 */
package com.dravaza.q_commerce_android.views.index

import android.view.View
import android.widget.TextView
import com.dravaza.q_commerce_android.R

class TimerUpdate(
    private val estimatedDeliveryTime: Int,
    private val picking: String,
    private val shippingModel: String,
    private val view: View,
    private val fragment: IndexFragment,
    private val shipStatusId: String,
    private val shipStatus: String
) :
    Runnable {

    override fun run() {
        val now: Long = System.currentTimeMillis() / 1000L

        val diff: Long = estimatedDeliveryTime - now
        // Division truncates toward zero. A diff of 119 s gives 1 minute; 59 s or −30 s gives 0,
        // which shows the delay text.
        val remainMinutes: Long = diff / 60

        // picking must parse as an integer, or toInt throws. When shippingModel is "1", this check
        // is skipped.
        if (picking.toInt() > 7 && shippingModel != "1") {
            view.findViewById<TextView>(R.id.txt_delivery_time).text = "已備貨完成，請盡速取件"
        } else {
            if (remainMinutes <= 0) {
                view.findViewById<TextView>(R.id.txt_delivery_time).text =
                    if (shippingModel == "1") "配送有些延誤了，我們將盡快送達。" else "訂單準備有些延誤了，我們將盡快通知取件。"
            } else {
                view.findViewById<TextView>(R.id.txt_delivery_time).text =
                    if (shippingModel == "1") {
                        fragment.orderStatusDisplay(picking, shipStatusId, shipStatus, remainMinutes)
                    } else {
                        "預計" + remainMinutes + "分後可取貨"
                    }
            }
        }
    }

}
