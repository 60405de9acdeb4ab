/*
 * Immutable record of seven strings and one Int, expires_in, carried in RegistModel.
 */
package com.dravaza.q_commerce_android.models.login

data class RegistData(
    val `qc-Auth`: String,
    val cookie: String,
    val access_token: String,
    val customerNo: String,
    val expires_in: Int,
    val refresh_token: String,
    val skey: String,
    val uuid: String
)
