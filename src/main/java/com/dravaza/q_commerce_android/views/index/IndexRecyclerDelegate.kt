/*
 * Gives GHWRecyclerView a delegate whose tap and long-press handlers are both empty, so selecting
 * an index row does nothing here.
 */
package com.dravaza.q_commerce_android.views.index

import android.view.View
import com.dravaza.q_commerce_android.utils.ghwrecyclerview.GHWIndexPath
import com.dravaza.q_commerce_android.utils.ghwrecyclerview.GHWRecyclerView

class IndexRecyclerDelegate : GHWRecyclerView.Delegate {
    override fun didSelectRowAtIndexPath(
        tableView: View,
        indexPath: GHWIndexPath
    ) {

    }

    override fun didLongPressRowAtIndexPath(
        tableView: View,
        indexPath: GHWIndexPath
    ) {

    }
}
