package com.dravaza.q_commerce_android

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.stubs.server.ApiServer
import com.dravaza.q_commerce_android.utils.CheckAppVersionHandler
import com.dravaza.q_commerce_android.utils.location.GHWLocationHandle
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.google.gson.Gson
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests that run the app against the API server stand-in: the server runs for each
 * test, and the app points at it.
 */
abstract class AppTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var server: ApiServer

    @Before
    fun startServer() {
        server = ApiServer().start().pointApp()
    }

    /**
     * Each test has a new Application, but AndroidViewModelFactory, CheckAppVersionHandler and
     * GHWLocationHandle keep the first they were given.
     */
    @Before
    fun freshSingletons() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        CheckAppVersionHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        GHWLocationHandle::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty(ApiServer.BASE_PROPERTY)
    }

    /**
     * Stores a session of the seeded member and the member's profile, as signing in does.
     */
    protected fun signIn(mobile: String = MEMBER_MOBILE) {
        val session = server.signIn(mobile)
        UserInfoManager.getInstance().run {
            saveToken(app, session["qc-Auth"].toString())
            saveAccessToken(app, session["access_token"].toString())
            saveRefreshToken(app, session["refresh_token"].toString())
            saveCookie(app, session["cookie"].toString())
            saveSkey(app, session["skey"].toString())
            saveUuid(app, session["uuid"].toString())
            saveCustomerId(app, session["customerNo"].toString())
            val member = ApiService(app).memberProfileAPI().execute().body()!!.data
            saveMemberData(app, Gson().toJson(member))
        }
    }

    /**
     * Runs the main looper until the condition holds: the app's network answers reach it from
     * OkHttp's threads.
     */
    protected fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Waits until none of the app's requests is in flight (OkHttp names a call's thread by its URL
     * while it runs), then runs the answers they posted to the main looper.
     */
    protected fun waitForCalls() {
        waitUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("OkHttp http") } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        const val MEMBER_MOBILE = "0912345678"
        const val MEMBER_PASSWORD = "Passw0rd1"
    }
}
