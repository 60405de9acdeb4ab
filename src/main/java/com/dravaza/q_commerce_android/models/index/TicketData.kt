/*
 * Holds one coupon entry: its code and name, start and end dates, display texts and status
 * strings, plus several display flags.
 */
package com.dravaza.q_commerce_android.models.index

/**
 * Only isIssuedAll and isOwner are var, so those two flags can change after construction while the
 * other fields stay fixed.
 */
data class TicketData(
    val id: String,
    val couponName: String,
    val lastWord: String,
    val couponCode: String,
    val couponStartDate: String,
    val couponEndDate: String,
    val showEndtime: Boolean,
    val showStatus: Boolean,
    val drawCouponStartDate: String,
    val drawCouponEndDate: String,
    val dateDesc: String,
    val couponTitle: String,
    val couponDescription: String,
    val couponBottomDescription: String,
    val applicableToEveryone: Boolean,
    var isIssuedAll: Boolean,
    val status: String,
    val viewStatus: String,
    var isOwner: Boolean
)
