/*
 * Keeps a process-wide foreground/background flag as a preference string under one key.
 * watchLifecycle registers a process lifecycle observer whose start and stop events call
 * saveLifecycle, and getLifecycle reads back the last stored value.
 */
package com.dravaza.q_commerce_android.utils.stores

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.dravaza.q_commerce_android.Constants

class SystemInfoManager private constructor() {


    private val KEY_LIFECYCLE = "lifecycle"


    companion object {

        val instance: SystemInfoManager by lazy { SystemInfoManager() }

        /**
         * The property instance already compiles to a JVM getter named getInstance, so this
         * function gets another JVM name to avoid the clash; from Kotlin both return the same lazy
         * object.
         */
        @JvmName("sharedInstance")
        fun getInstance(): SystemInfoManager = instance

    }

    fun saveLifecycle(context: Context, dataString: String) {

        Constants.setPref(context, KEY_LIFECYCLE, dataString)
    }

    fun getLifecycle(context: Context) : String?{

        return Constants.getPref(context, KEY_LIFECYCLE)
    }

    private var lifecycleObserver: LifecycleEventObserver? = null

    /**
     * Keeps the lifecycle value as the app's screens come up ("foreground") or all leave the
     * screen ("background"). A later call replaces the earlier watch.
     */
    fun watchLifecycle(context: Context) {
        // The application context outlives any activity, so the long-lived observer holds no
        // screen.
        val appContext = context.applicationContext
        lifecycleObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) saveLifecycle(appContext, "foreground")
            if (event == Lifecycle.Event.ON_STOP) saveLifecycle(appContext, "background")
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver!!)
    }

}
