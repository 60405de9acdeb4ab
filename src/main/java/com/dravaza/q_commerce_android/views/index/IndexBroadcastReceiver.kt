/*
 * Maps index broadcasts to fragment calls chosen by the "method" extra: refresh, go to store,
 * refresh info, or close the app.
 */
package com.dravaza.q_commerce_android.views.index

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.system.exitProcess

class IndexBroadcastReceiver(private val fragment: IndexFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null)
            return
        // Intents with any other action, or with no extras, are dropped.
        if (!(intent.action.equals(IndexFragment.INDEX_BROADCAST_KEY)))
            return
        val extras = intent.extras
        if (extras == null)
            return
        // An unknown or missing method does nothing; for "refresh", a missing updateAddress counts
        // as true.
        when (extras["method"]) {
            "refresh" -> fragment.refreshIndex(
                extras["updateAddress"] as Boolean? ?: true
            )
            "goDispatch" -> fragment.go2Store()
            "refreshInfo" -> fragment.refreshInfo()
            "closeApp"->{
                fragment.activity?.finish()
                // Ends the whole process right after finishing the activity.
                exitProcess(0)
            }
        }
    }
}
