package com.dravaza.q_commerce_android.network.customGsonFactory

import java.io.Serializable

/**
 * Only code and reason are read from the body. isRequestError is true exactly when code is
 * absent.
 */
class CustomStatus : Serializable {
    var code: String? = null
        private set
    var reason: String? = null
        private set

    /**
     * 訊息判斷回傳是否為錯誤
     */
    val isRequestError: Boolean
        get() = code == null
}
