/*
 * Writes a string into a header row's time range text and works both as a plain function and as a
 * LiveData Observer.
 */
package com.dravaza.q_commerce_android.views.index

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

class HeaderTimeRangeUpdater(private val holder: RecyclerView.ViewHolder) : (String?) -> Unit, Observer<String> {
    override fun onChanged(value: String) = invoke(value)

    /**
     * The holder must be an IndexFragment.HeaderViewHolder, or the cast throws.
     */
    override fun invoke(text: String?) {
        (holder as IndexFragment.HeaderViewHolder).timeRangeText.text = text
    }
}
