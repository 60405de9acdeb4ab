package com.dravaza.q_commerce_android.viewmodels.index

import android.app.Application
import com.dravaza.q_commerce_android.network.ApiService

/**
 * Builds the view model's ApiService on first use.
 */
class QCommerceApiInitializer(private val application: Application) : () -> ApiService {
    override fun invoke(): ApiService = ApiService(application)
}
