/*
 * Base for AndroidViewModels that share a log tag and must implement fetchData.
 */
package com.dravaza.q_commerce_android.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel

abstract class BaseViewModel(application: Application) : AndroidViewModel(application) {

    val TAG = "ALVIN"

    abstract fun fetchData()


}
