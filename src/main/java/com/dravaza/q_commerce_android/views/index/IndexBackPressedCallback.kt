/*
 * Enabled from the start, it handles back by moving the whole task to the background.
 */
package com.dravaza.q_commerce_android.views.index

import androidx.activity.OnBackPressedCallback

class IndexBackPressedCallback(private val fragment: IndexFragment) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        fragment.activity?.moveTaskToBack(true)
    }
}
