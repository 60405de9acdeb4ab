/*
 * Shows or collapses a RecyclerView row from a flag string and works both as a plain function and
 * as a LiveData Observer.
 */
package com.dravaza.q_commerce_android.views.index

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

class HolderVisibilityUpdater(private val holder: RecyclerView.ViewHolder) : (String?) -> Unit, Observer<String> {
    override fun onChanged(value: String) = invoke(value)

    override fun invoke(flag: String?) {
        // Only "1" shows the row; any other value, null included, hides it.
        holder.itemView.visibility = if (flag == "1") View.VISIBLE else View.GONE
        // Zero height together with GONE stops the hidden row from keeping its space; "1" brings
        // back WRAP_CONTENT.
        holder.itemView.layoutParams.height =
            if (flag == "1") ViewGroup.LayoutParams.WRAP_CONTENT else 0
    }
}
