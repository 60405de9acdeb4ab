/*
 * Stand-in for Firebase Dynamic Links (not served): the link is the intent's data uri.
 */
package com.google.firebase.dynamiclinks.ktx

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase

class PendingDynamicLinkData(val link: Uri?)

class FirebaseDynamicLinks internal constructor() {
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> =
        Tasks.forResult(intent.data?.let { PendingDynamicLinkData(it) })
}

private val dynamicLinksInstance by lazy { FirebaseDynamicLinks() }

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = dynamicLinksInstance
