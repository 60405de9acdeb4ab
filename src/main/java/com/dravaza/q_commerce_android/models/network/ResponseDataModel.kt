/*
 * Holds a response's code and reason as two strings, with generated value equality and copy.
 */
package com.dravaza.q_commerce_android.models.network

data class ResponseDataModel(
    val code:String,
    val reason: String
)
