/*
 * Holds one member's profile as flat strings and integer flags; being a data class, instances
 * compare by value and support copy.
 */
package com.dravaza.q_commerce_android.models.member

/**
 * Only vipLevel, hkPoint, isop and opPoint are var and can change after construction; all other
 * fields are fixed.
 */
data class MemberData(
    val uuid: String,
    val login: String,
    val name: String,
    val mobile: String,
    val email: String,
    val birthday: String,
    val twid: String,
    val city: String,
    val district: String,
    val address: String,
    val zipcode: String,
    val carriertype: String,
    val carrierid: String,
    val bindstatus: Int,
    val linkcode: String,
    val isvip: Int,
    val isupdateaccount: Int,
    val loyaltylogin: String,
    val printflag: Int,
    val detailflag: Int,
    val shareprofileflag: Int,
    val agreeflag: Int,
    val FB: String,
    val GG: String,
    val LI: String,
    val AP: String,
    val gid: String,
    val registertime: String,
    val isactive: Int,
    val isemployee: Int,
    val offlineLMS: Int,
    var vipLevel: String,
    var hkPoint: Int,
    var isop: Int,
    var opPoint: Double,
)
