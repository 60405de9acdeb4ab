/*
 * Receives Firebase Cloud Messaging pushes and turns each one into in-app broadcasts and a system
 * notification. When a message carries a data payload, onMessageReceived broadcasts an order
 * reload with the transaction number and, unless the app's stored lifecycle is "background", an
 * index refresh, then posts a notification from the data's title and body. A notification payload
 * posts a second notification. Both go through sendNotification, which builds a tap intent for
 * MainContainerActivity. onNewToken stores a refreshed token through UserInfoManager and then
 * starts registration from storage.
 */
package com.dravaza.q_commerce_android.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.utils.stores.SystemInfoManager
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.viewmodels.maincontainer.MainContainerViewModel
import com.dravaza.q_commerce_android.views.MainContainerActivity

class FCMService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

            scheduleJob()

            val title = remoteMessage.notification?.title
            // A data payload without "sfcc_transaction_no" broadcasts an empty transaction number
            // rather than null.
            val tranNo = if (remoteMessage.data.containsKey("sfcc_transaction_no")) remoteMessage.data["sfcc_transaction_no"] else ""
            val intent = Intent().apply {
                action = "com.qcommerce.global.broadcast"
                val bundle = Bundle()
                bundle.putString("method", "reloadOrder")
                bundle.putString("tranNo", tranNo)
                putExtras(bundle)
                // setPackage keeps the broadcast inside this app, so only this app's receivers for
                // the action get it.
                setPackage(packageName)
            }
            sendBroadcast(intent)

            // index page reload data
            if (SystemInfoManager.getInstance().getLifecycle(this@FCMService) != "background") {
                val intentIndex = Intent().apply {
                    action = "com.qcommerce.index.broadcast"
                    val bundleIndex = Bundle()
                    bundleIndex.putString("method", "refreshInfo")
                    putExtras(bundleIndex)
                    setPackage(packageName)
                }
                sendBroadcast(intentIndex)
            }

            // When the message also has a notification payload, the block below posts again under
            // the same notification ID, so the later notification replaces this one.
            sendNotification(remoteMessage.data["title"].toString(), remoteMessage.data["body"].toString(), remoteMessage.data)
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
            // A null or empty body becomes "", which sendNotification then leaves out of the
            // notification text.
            sendNotification(it.title.toString(), if(it.body.isNullOrEmpty()) "" else it.body.toString(), remoteMessage.data)
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token")

        sendRegistrationToServer(token)
    }

    private fun scheduleJob() {
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun sendRegistrationToServer(token: String?) {
        Log.d(TAG, "sendRegistrationTokenToServer")
        // A null or empty token stops here, so nothing is stored and registration is not started.
        if (token.isNullOrEmpty()) return
        UserInfoManager.getInstance().saveFCMToken(this, token)
        // Registration reads the token back from storage, as at the home page's start.
        MainContainerViewModel(application).fetchNotifyToken()
    }

    private fun sendNotification(title: String, messageBody: String?, data: MutableMap<String, String>?) {
        // Tapping the notification opens MainContainerActivity; only messages with
        // "sfcc_transaction_no" give it the NOTIFY_OPEN_ORDER action and a tranNo extra.
        val intent = Intent(this, MainContainerActivity::class.java)
        intent.apply {
            if (data!=null && data.containsKey("sfcc_transaction_no")) {
                val tranNo = data["sfcc_transaction_no"]
                val bundle = Bundle()
                bundle.putString("tranNo", tranNo)
                intent.putExtras(bundle)
                intent.action = "NOTIFY_OPEN_ORDER"
            }
        }
        // CLEAR_TOP brings an existing MainContainerActivity forward and closes the activities
        // above it instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is used
        // there. Older versions use FLAG_ONE_SHOT. FLAG_UPDATE_CURRENT puts this message's
        // extras in the PendingIntent, which Android otherwise keeps from the first message.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }else{
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        // Only a non-empty body sets content text; otherwise just the title shows.
        if(!messageBody.isNullOrEmpty()) {
            notificationBuilder.setContentText(messageBody)
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                resources.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.setShowBadge(true)
            notificationManager.createNotificationChannel(channel)
        }

        // Every notification uses ID 0, so each new message replaces the one currently shown.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    companion object {
        private const val TAG = "FCMService"
    }
}
