/*
 * Runs as a started, unbound service that keeps the app's Firebase Remote Config values current
 * and moves the app onto a maintenance screen while a configured window is open. onCreate sets up
 * Remote Config, fetches once and subscribes to live updates. Both paths end in
 * checkForMaintenance, which waits two seconds, saves the raw maintenance JSON to shared
 * preferences, then opens MaintainActivity, returns to LaunchActivity or does nothing. The single
 * main-looper handler is shared across calls, so only the latest pending check runs.
 */
package com.dravaza.q_commerce_android

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.google.gson.Gson
import com.dravaza.q_commerce_android.models.maintain.MaintainModel
import com.dravaza.q_commerce_android.views.launch.LaunchActivity
import java.text.SimpleDateFormat
import java.util.Date

class MaintenanceRemoteConfigService : Service() {
    private val TAG = "MaintenanceService"
    private val NOTIFICATION_ID = 12839
    /**
     * Assigned in onCreate before the fetch and the listener are started; the fetch callback, the
     * update listener and the delayed check all read it.
     */
    private lateinit var firebaseRemoteConfig: FirebaseRemoteConfig
    private val handler = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only on API 26 and up does the service create its channel and run in the foreground with
        // the fixed-ID notification; below that it runs as a plain background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel("MaintenanceServiceChannel", "Maintenance Service Channel", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
            val notification = Notification.Builder(this, "MaintenanceServiceChannel")
                .setContentTitle("家速配")
                .setContentText("家速配正在運行中")
                .setSmallIcon(R.drawable.ic_front)
                .build()
            startForeground(NOTIFICATION_ID, notification)
        }

        // The system recreates the service after killing it only below API 34; from API 34 on it
        // stays stopped until something starts it again.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            START_NOT_STICKY // For Android 14 (UPSIDE_DOWN_CAKE) and above
        } else {
            START_STICKY // For versions below Android 14
        }
    }
    /**
     * Returning null means the service cannot be bound and exists only through start requests.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        this.firebaseRemoteConfig = Firebase.remoteConfig
        val remoteConfigSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = Constants.FRC_MIN_INTERVAL
        }

        // The returned task is not awaited, so the fetch below may start before the new minimum
        // interval takes effect.
        this.firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings)

        this.fetchRemoteConfig()
        this.listenerRemoteConfig()

    }

    private fun fetchRemoteConfig() {
        this.firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener {task ->
            if (task.isSuccessful) {
                val updated = task.result
                Log.d(TAG, "Config params updated: $updated")
                // On success the MGM frequency is stored as an Int, falling back to 86400 when the
                // value is not a whole number, e.g. "abc" stores 86400. The guide content is
                // copied as is.
                this.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putInt(Constants.PREF_MGM_FREQUENCY_KEY, this.firebaseRemoteConfig.getString(Constants.FRC_MGM_FREQUENCY_KEY).toIntOrNull() ?: 86400)
                    .putString(Constants.PREF_MGM_GUIDE_CONTENT_KEY, this.firebaseRemoteConfig.getString(Constants.FRC_MGM_GUIDE_CONTENT_KEY))
                    .apply()
            } else {
                Log.e(TAG, "Fetch failed")
            }
            // This also runs after a failed fetch, in which case the check reads whatever values
            // were already active.
            this.checkForMaintenance()
        }
    }

    private fun listenerRemoteConfig() {
        this.firebaseRemoteConfig.addOnConfigUpdateListener(
            object: ConfigUpdateListener {
                override fun onUpdate(configUpdate: ConfigUpdate) {

                    Log.d(TAG, "Updated keys: ${configUpdate.updatedKeys}")

                    // Only a change to the maintenance key triggers activation. Updates to other
                    // keys are logged and stay inactive until something else activates them.
                    if (configUpdate.updatedKeys.contains("jsp_maintenance")) {
                        // The check runs whether or not activation succeeded, because the task
                        // result is never examined.
                        firebaseRemoteConfig.activate().addOnCompleteListener {
                            this@MaintenanceRemoteConfigService.checkForMaintenance()
                        }
                    }
                }

                override fun onError(error: FirebaseRemoteConfigException) {
                    Log.w(TAG, "Config update error with code: " + error.code, error)
                }
            }
        )
    }

    private fun checkForMaintenance() {
        // Runs on the main thread after 2000 ms and reads whichever value is active at that
        // moment, not the value active when this was called. A check still waiting is replaced,
        // so a fetch and an update that come together start one screen.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            val rawConfig = this.firebaseRemoteConfig.getString("jsp_maintenance")
            val pref = this.getSharedPreferences("JSPAPP_PREF", Context.MODE_PRIVATE)
            val editor = pref.edit()
            // The raw string is saved before parsing, so even an empty or malformed value replaces
            // the stored copy.
            editor.putString("MAINENANCE_KEY", rawConfig)
            editor.apply()

            // An empty string, or one that is not JSON, yields null, which skips the check.
            val model = runCatching { Gson().fromJson(rawConfig, MaintainModel::class.java) }.getOrNull()
            if (model != null && model.data != null) {
                val data = model.data!!
                val underConstruction = data.underConstruction
                // Parsing uses the device's default time zone and locale, so the window bounds are
                // read as local clock times.
                val dateFormatter = SimpleDateFormat("yyyy/MM/dd HH:mm")
                val timestamp = System.currentTimeMillis()
                val currentDate = Date(timestamp)

                try {
                    val startDate = dateFormatter.parse(data.underConstructionPeriodStart)
                    val endDate = dateFormatter.parse(data.underConstructionPeriodEnd)
                    val am = this.getSystemService(ACTIVITY_SERVICE) as ActivityManager

                    var isForeground = false
                    // Finding MaintainActivity at the top of any returned task marks the
                    // maintenance screen as already showing.
                    val taskInfos = am.getRunningTasks(Int.MAX_VALUE)
                    for (task in taskInfos) {
                        if (task.topActivity?.className == MaintainActivity::class.java.name) {
                            isForeground = true
                            break
                        }
                    }

                    // 當前時間超過起始時間，且比結束時間早，且背景不是維護頁面，則跳轉到維護頁面
                    if (underConstruction && currentDate.after(startDate) && currentDate.before(endDate) && !isForeground) {
                        val intent = Intent(this, MaintainActivity::class.java)
                        // NEW_TASK is needed to start an activity from a service, and CLEAR_TASK
                        // removes the existing screens so nothing earlier stays beneath this one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        intent.putExtra("message", data.underConstructionDescription)
                        startActivity(intent)
                    }
                    else if ((underConstruction && !currentDate.before(startDate) && !currentDate.after(endDate)) || !isForeground) {
                        Log.d(TAG, "No maintenance action required")
                    }
                    // 維護結束則返回啟動頁
                    else {
                        val intent = Intent(this, LaunchActivity::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "Date parsing error: ${e.message}")
                }
            }
        }, 2000)
    }
}
