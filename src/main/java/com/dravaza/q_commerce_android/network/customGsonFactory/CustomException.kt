/*
 * Defines the exception raised when a response carries an error status.
 */
package com.dravaza.q_commerce_android.network.customGsonFactory

data class CustomException(val mErrorCode: Int, val errorMessage: String) : RuntimeException(errorMessage)
