/*
 * Stand-in for Firebase Analytics (not served): a plain sink that logs each event with its
 * parameters under the tag "FirebaseAnalytics".
 */
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {
    private var userId: String? = null

    fun setUserId(id: String?) {
        userId = id
    }

    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" }
        Log.i("FirebaseAnalytics", "$name user=$userId {$values}")
    }
}
