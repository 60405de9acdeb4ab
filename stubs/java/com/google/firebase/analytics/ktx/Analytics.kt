/*
 * Stand-in for Firebase Analytics' KTX extension (not served).
 */
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val analyticsInstance by lazy { FirebaseAnalytics() }

val Firebase.analytics: FirebaseAnalytics
    get() = analyticsInstance
