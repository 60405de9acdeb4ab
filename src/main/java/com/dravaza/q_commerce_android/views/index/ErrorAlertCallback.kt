/*
 * Shows the message of a failed (false) result in the activity's custom alert; a true result is
 * ignored, and a null message shows as empty text.
 */
package com.dravaza.q_commerce_android.views.index

import com.dravaza.q_commerce_android.views.MainContainerActivity

class ErrorAlertCallback(private val fragment: IndexFragment) : (Boolean, String?) -> Unit {
    override fun invoke(result: Boolean, message: String?) {
        if (!result) {
            // Nothing happens once the fragment is detached; runOnUiThread lets this run from any
            // thread.
            fragment.activity?.let { act ->
                act.runOnUiThread {
                    (act as MainContainerActivity).customAlertOn(message ?: "", false, null, null)
                }
            }
        }
    }
}
