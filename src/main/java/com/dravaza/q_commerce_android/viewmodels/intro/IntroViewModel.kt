/*
 * Intro screen view model whose fetchData does nothing, so loading has no effect.
 */
package com.dravaza.q_commerce_android.viewmodels.intro

import android.app.Application
import com.dravaza.q_commerce_android.viewmodels.BaseViewModel

class IntroViewModel(application: Application): BaseViewModel(application) {



    override fun fetchData() {}
}
