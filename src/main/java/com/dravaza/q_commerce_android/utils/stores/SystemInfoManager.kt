package com.dravaza.q_commerce_android.utils.stores

import android.content.Context
import com.dravaza.q_commerce_android.Constants

class SystemInfoManager private constructor() {


    private val KEY_LIFECYCLE = "lifecycle"


    companion object {

        /**
         * Created lazily on first access; the default lazy delegate is synchronized, so every
         * caller shares one instance.
         */
        val instance: SystemInfoManager by lazy { SystemInfoManager() }

        @JvmName("sharedInstance")
        fun getInstance(): SystemInfoManager = instance

    }

    fun saveLifecycle(context: Context, dataString: String) {

        Constants.setPref(context, KEY_LIFECYCLE, dataString)
    }

    fun getLifecycle(context: Context) : String?{

        return Constants.getPref(context, KEY_LIFECYCLE)
    }

}
