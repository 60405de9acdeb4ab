/*
 * Runs once at start-up and then closes itself. onCreate stores the link, starts the lifecycle
 * watch and the maintenance service, and hands control to the version check. Every way forward
 * ends in goOn, openStore or finish. goOn picks the next screen by whether a token is stored.
 */
package com.dravaza.q_commerce_android.views.launch

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.MaintenanceRemoteConfigService
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.utils.CheckAppVersionHandler
import com.dravaza.q_commerce_android.utils.stores.SystemInfoManager
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.dravaza.q_commerce_android.views.login.LoginActivity

/**
 * The start: keeps the deep link it was opened with, starts the maintenance watch, checks the app
 * version, then opens the home page, or sign-in when no member is signed in.
 */
class LaunchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_launch)
        // MainContainerActivity reads the link back on resume.
        intent.data?.let { Constants.setDynamicLinkUri(this, it.toString()) }
        // The lifecycle watch and the foreground service start before the version check, so they
        // run even when an update is forced.
        SystemInfoManager.getInstance().watchLifecycle(this)
        ContextCompat.startForegroundService(this, Intent(this, MaintenanceRemoteConfigService::class.java))
        // These two callbacks switch to the main thread before starting an activity.
        CheckAppVersionHandler.getInstance(this)?.process(object : CheckAppVersionHandler.CheckAppVersionCallback {
            override fun onFailed(message: String?) {
                // A failed check doesn't block the app; it goes on as if the check had passed.
                runOnUiThread { goOn() }
            }

            override fun pass() {
                runOnUiThread { goOn() }
            }

            override fun recommendUpdate(recommend: Int, lastVesion: String, message: String, confirmText: String, cancelText: String) {
                // The dialog can't be cancelled, so its two buttons are the only ways on.
                AlertDialog.Builder(this@LaunchActivity).setMessage(message).setCancelable(false)
                    .setPositiveButton(confirmText) { _, _ -> openStore() }
                    .setNegativeButton(cancelText) { _, _ ->
                        // Recommendation 2 is asked once per latest version.
                        if (recommend == 2) {
                            getSharedPreferences("recommendUpdate", Context.MODE_PRIVATE).edit()
                                .putString("version", lastVesion).putBoolean("flag", false).apply()
                        }
                        // Declining a recommendation still enters the app, at any recommendation
                        // level.
                        goOn()
                    }.show()
            }

            override fun needUpdate(lastVesion: String, message: String, confirmText: String, cancelText: String) {
                // A required update leaves only two ways out: the store, or closing the app.
                AlertDialog.Builder(this@LaunchActivity).setMessage(message).setCancelable(false)
                    .setPositiveButton(confirmText) { _, _ -> openStore() }
                    .setNegativeButton(cancelText) { _, _ -> finish() }
                    .show()
            }
        })
    }

    private fun openStore() {
        // The market: scheme opens this package's store page, and the activity closes so the start
        // screen isn't shown again.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        finish()
    }

    private fun goOn() {
        // Skips the start if the activity has already begun closing, as when a button finished it.
        if (isFinishing) return
        val signedIn = UserInfoManager.getInstance().getToken(this) != null
        // A running home page is brought back rather than opened twice.
        startActivity(Intent(this, if (signedIn) MainContainerActivity::class.java else LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
