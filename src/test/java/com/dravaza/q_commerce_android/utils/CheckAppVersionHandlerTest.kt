/*
 * Launches LaunchActivity with several installed version names against a server whose lowest
 * version is 1.0.0 and latest is 1.3.0. When an update dialog appears, it answers "later", then
 * classifies what happened. No dialog counts as pass, a dialog followed by LoginActivity as
 * recommend, and a dialog with nothing started as force.
 */
package com.dravaza.q_commerce_android.utils

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.views.launch.LaunchActivity
import com.dravaza.q_commerce_android.views.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CheckAppVersionHandlerTest : AppTest() {
    /** Launches the app as [version] and answers "later" to an update dialog; the server has lowest 1.0.0, latest 1.3.0. */
    private fun launchAs(version: String): String {
        // Sets the version name the app reads for the installed package.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = version
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        waitUntil { launch.isFinishing || ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?
        dialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(launch).nextStartedActivity?.component?.className
        // Any activity that is started must be LoginActivity.
        assertEquals(if (next != null) LoginActivity::class.java.name else null, next)
        return when { dialog == null -> "pass"; next != null -> "recommend"; else -> "force" }
    }

    @Test
    fun oldVersionsAreAskedToUpdateAndCurrentOnesPass() {
        // 1.2.9 lies between 1.0.0 and 1.3.0 and gets a recommended update. 0.9.9 is below 1.0.0
        // and is forced to update. 1.3.0 and 2.0.0 are at or above the latest and pass.
        assertEquals(listOf("recommend", "force", "pass", "pass"), listOf("1.2.9", "0.9.9", "1.3.0", "2.0.0").map { launchAs(it) })
    }
}
