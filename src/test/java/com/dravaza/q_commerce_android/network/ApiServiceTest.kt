package com.dravaza.q_commerce_android.network

import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest : AppTest() {
    private val user = UserInfoManager.getInstance()
    private val mobile = MEMBER_MOBILE

    /**
     * Stores only the three session values these tests set by hand.
     */
    private fun saveSession(token: String, accessToken: String, cookie: String) {
        user.saveToken(app, token)
        user.saveAccessToken(app, accessToken)
        user.saveCookie(app, cookie)
    }

    @Test
    fun logsInWithTheCodeTheServerSent() {
        val api = ApiService(app)
        // Each request fetches a fresh CSRF token.
        assertEquals("200", api.otpAuthAPI(mobile, "login", api.getCSRF().execute().body()!!.data.token, true).execute().body()!!.code)
        val login = api.loginAPI(mobile, MEMBER_PASSWORD, "device-1", server.lastCode(mobile)!!,
            api.getCSRF().execute().body()!!.data.token, "login", true).execute().body()!!
        assertEquals("200", login.code)
        saveSession(login.data.`qc-Auth`, login.data.access_token, login.data.cookie)
        assertEquals(mobile, api.memberProfileAPI().execute().body()!!.data.mobile)
    }

    @Test
    fun basketChangeShowsInInfoCounts() {
        signIn()
        val api = ApiService(app)
        assertEquals("200", api.productUpdateAPI("P2002", "", 4).execute().body()!!.code)
        val cart = api.infoAPI(null).execute().body()!!.data.cart
        assertEquals(4, cart.productCount.single { it.productNo == "P2002" }.count)
        // 4 of P2002 plus the 2 items seeded in the basket make 6.
        assertEquals(6, cart.count) // with the 2 seeded in the basket
    }

    @Test
    fun expiredCookieIsRefreshedAndTheCallResent() {
        signIn()
        val cookie = user.getCookie(app)
        server.expireCookies()
        // The call must still answer "200" after the server has expired the cookies.
        assertEquals("200", ApiService(app).memberProfileAPI().execute().body()!!.code)
        // The stored cookie must have been replaced by the refreshed one.
        assertNotEquals(cookie, user.getCookie(app))
    }

    @Test
    fun unknownTokenSendsTheReloginBroadcast() {
        // An unknown token with an empty access token and cookie.
        saveSession("unknown", "", "")
        assertEquals("401", ApiService(app).memberProfileAPI().execute().body()!!.code)
        val relogin = shadowOf(app).broadcastIntents.single { it.action == "com.qcommerce.global.broadcast" }
        assertEquals("relogin", relogin.getStringExtra("method"))
        // The broadcast is restricted to the app's own package.
        assertEquals(app.packageName, relogin.`package`)
    }
}
