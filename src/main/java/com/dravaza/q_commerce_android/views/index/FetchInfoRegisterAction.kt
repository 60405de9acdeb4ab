/*
 * Registers the fragment's broadcast receiver for index broadcasts, then opens the store through
 * go2Store.
 */
package com.dravaza.q_commerce_android.views.index

import android.content.IntentFilter
import androidx.core.content.ContextCompat

class FetchInfoRegisterAction (private val fragment: IndexFragment) : () -> Unit {
    override fun invoke() {
        fragment.activity?.let {
            // RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts.
            ContextCompat.registerReceiver(
                it,
                fragment.mBroadcastReceiver, IntentFilter(IndexFragment.INDEX_BROADCAST_KEY),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        // Runs even when no activity is attached and registration was skipped.
        fragment.go2Store()
    }
}
