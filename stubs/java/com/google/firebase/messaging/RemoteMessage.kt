/*
 * Stand-in for Firebase Cloud Messaging's message (not served): sender, data payload and
 * notification payload.
 */
package com.google.firebase.messaging

class RemoteMessage(
    val from: String?,
    val data: MutableMap<String, String>,
    val notification: Notification?
) {
    class Notification(val title: String?, val body: String?)
}
