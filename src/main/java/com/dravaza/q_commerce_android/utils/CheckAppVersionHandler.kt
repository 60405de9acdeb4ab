/*
 * Asks the server for the Android version policy and turns it into one callback outcome: forced
 * update, recommended update, pass or failure. getInstance hands out one shared handler and
 * rebinds act to the caller's activity. act supplies the installed versionName, the
 * SharedPreferences store and the UI thread for most callbacks. Versions are compared part by part
 * over their first three dot-separated numbers, first against the server's lowest version and then
 * against its latest. The recommendUpdate store keeps a version and a flag that gate
 * recommendation 2.
 */
package com.dravaza.q_commerce_android.utils

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.dravaza.q_commerce_android.models.system.CheckAppVersionModel
import com.dravaza.q_commerce_android.network.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 藉由 SharedPreferences 紀錄版本號及是否記住這次，單純建議更新的對話框行為
 */
class CheckAppVersionHandler() {

    companion object {
        private var instance: CheckAppVersionHandler? = null

        /**
         * Creates one shared handler using double-checked locking. A later activity replaces act,
         * so the live activity is used, not a destroyed one.
         */
        fun getInstance(activity: AppCompatActivity): CheckAppVersionHandler? {
            if (this.instance == null) {
                synchronized(CheckAppVersionHandler::class) {
                    if (this.instance == null) {
                        this.instance = CheckAppVersionHandler(activity)
                    }
                }
            }
            // Rebinding on every call means callbacks run on the most recent activity passed in.
            if (this.instance!!.act != activity) {
                this.instance!!.act = activity
            }
            return this.instance
        }
    }

    constructor (activity: AppCompatActivity) : this() {
        this.act = activity
    }

    @JvmField
    var act: AppCompatActivity? = null

    /**
     * ApiService is built on first use with the application of whatever act holds at that
     * moment, so it keeps no activity.
     */
    private val qCommerceApi: ApiService by lazy {
        ApiService(act?.applicationContext)
    }

    /**
     * 呼叫接口前2 確認版本更新回傳
     */
    interface CheckAppVersionCallback {
        /**
         * 接口驗證過程異常 要不要繼續進入應用程式？
         */
        fun onFailed(message: String?)

        /**
         * 通過不需更新
         */
        fun pass()

        /**
         * 建議更新,但可繼續使用
         */
        fun recommendUpdate(recommend: Int, lastVesion: String, message: String, confirmText: String, cancelText: String)

        /**
         * 強制更新
         */
        fun needUpdate(lastVesion: String, message: String, confirmText: String, cancelText: String)

    }

    /**
     * A null callback sends no request at all.
     */
    fun process(callback: CheckAppVersionCallback?) {
        if (callback != null) {

            qCommerceApi.checkAppVersionAPI().enqueue(object : Callback<CheckAppVersionModel> {
                override fun onResponse(
                    call: Call<CheckAppVersionModel>,
                    response: Response<CheckAppVersionModel>
                ) {
                    // A null body, as on a non-2xx HTTP response, skips to the fallback below.
                    response.body()?.let {
                        if (it.code == "200") {
                            // If act is null this block is skipped, and the fallback then calls
                            // pass because there is no activity to post to.
                            act?.let { activity ->
                                //取得 app Manifest 中 versionName
                                val versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName

                                //目前版本號
                                val currVersionCode = versionName ?: ""

                                val lowestVersionCode = it.data.android.lowest //伺服器記錄最舊可支援的版本號

                                val lastVesion = it.data.android.latest //伺服器記錄最新的版本號
                                val recommeded = it.data.android.recommended //1、2: 建議更新, 其餘則依照現況即可
                                val msg_recommend = it.data.android.confirm
                                val msg_cancel = it.data.android.cancel
                                val msg_needupdate = it.data.android.message

                                //以版本號分隔符號 切割字串成 array, 現在用的是.
                                val currVerAry = currVersionCode.split(".")
                                // Each version string needs at least three dot-separated integer
                                // parts; fewer parts or non-numeric parts make the loops below
                                // throw.
                                val typeLowVerAry = lowestVersionCode.split(".")
                                val typeLastVerAry = lastVesion.split(".")

                                val memory =
                                    act?.getSharedPreferences("recommendUpdate", Context.MODE_PRIVATE)
                                val outEditor = memory?.edit()

                                var recommendUpdateVersionCode = memory?.getString("version", null)

                                var isRecommendUpdate =
                                    memory?.getBoolean("flag", true)
                                // 記憶建議更新的版本號 與 最末端版本號 判斷機制
                                if (lastVesion != recommendUpdateVersionCode) {
                                    outEditor?.putString("version", null)?.commit()
                                    outEditor?.putBoolean("flag", true)?.commit()
                                    // Re-reading after the commit gives true, the value just
                                    // written.
                                    isRecommendUpdate = memory?.getBoolean("flag", true)
                                }

                                // 判斷式出現強制更新要改版
                                for (i in 0..2) {
                                    if (typeLowVerAry[i].toInt() > currVerAry[i].toInt()) {
                                        activity.runOnUiThread {
                                            // 需要強制更新
                                            callback.needUpdate(lastVesion, msg_needupdate, msg_recommend, msg_cancel)
                                        }
                                        // Returns from onResponse, skipping the recommendation
                                        // check and pass.
                                        return
                                    }
                                    // 較高位版本號已較新, 不再比較後面的位數
                                    if (typeLowVerAry[i].toInt() < currVerAry[i].toInt()) break
                                }

                                // 判斷式出現不同更新階段多做提醒建議 但也可繼續持續使用
                                for (i in 0..2) {
                                    // Recommendation 1 always prompts. Recommendation 2 prompts
                                    // only while flag is true. Either fires when latest is newer
                                    // than current, which is at least lowest here: the first part
                                    // that differs decides. For example, current 1.2.0 and latest
                                    // 1.3.0 prompt at part 1; current 2.0.0 and latest 1.5.0 don't.
                                    if (recommeded == 1) {
                                        if (typeLastVerAry[i].toInt() > currVerAry[i].toInt()) {
                                            activity.runOnUiThread {
                                                //需要但可繼續使用
                                                callback.recommendUpdate(recommeded, lastVesion, msg_needupdate, msg_recommend, msg_cancel)
                                            }
                                            return
                                        }
                                    }
                                    if (recommeded == 2) {
                                        if (typeLastVerAry[i].toInt() > currVerAry[i].toInt() && isRecommendUpdate == true) {
                                            activity.runOnUiThread {
                                                //需要但可繼續使用
                                                callback.recommendUpdate(recommeded, lastVesion, msg_needupdate, msg_recommend, msg_cancel)
                                            }
                                            return
                                        }
                                    }
                                    // Any recommended value other than 1 or 2, or recommendation 2
                                    // with the flag false, ends here at the first differing part
                                    // and falls through to pass.
                                    if (typeLastVerAry[i].toInt() != currVerAry[i].toInt()) break
                                }

                                // Unlike the other outcomes in this branch, pass is called
                                // directly rather than through runOnUiThread.
                                callback.pass()
                                return
                            }
                        } else {
                            // A server code other than "200" reports the server's reason, called
                            // directly on the response thread.
                            callback.onFailed(it.reason)
                            return
                        }
                    }
                    // 確保一定產生回應
                    act?.runOnUiThread {
                        callback.onFailed(null)
                    } ?: run {
                        callback.pass()
                    }
                }

                override fun onFailure(call: Call<CheckAppVersionModel>, t: Throwable) {
                    // On a transport failure the callback is called only while act is set; with a
                    // null act no outcome is delivered.
                    act?.runOnUiThread {
                        callback.onFailed(null)
                    }
                }
            })
        }
    }
}
