/*
 * An IndexUpdateCallback whose needUpdate does nothing when called.
 */
package com.dravaza.q_commerce_android.views.index

import com.dravaza.q_commerce_android.viewmodels.index.IndexViewModel

class IndexUpdateDeniedCallback : IndexViewModel.IndexUpdateCallback {
    override fun needUpdate() {
    }
}
