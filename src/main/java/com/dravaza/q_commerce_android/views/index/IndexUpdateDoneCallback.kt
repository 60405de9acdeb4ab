/*
 * An IndexUpdateCallback with an empty needUpdate, so calls have no effect.
 */
package com.dravaza.q_commerce_android.views.index

import com.dravaza.q_commerce_android.viewmodels.index.IndexViewModel

class IndexUpdateDoneCallback() : IndexViewModel.IndexUpdateCallback {
    override fun needUpdate() {
    }
}
