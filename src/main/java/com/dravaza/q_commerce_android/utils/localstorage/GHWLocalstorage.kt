package com.dravaza.q_commerce_android.utils.localstorage

import android.content.Context
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.models.sample.index.HomeModel
import com.dravaza.q_commerce_android.models.system.CacheData
import com.google.gson.Gson

/**
 * Keeps the merged home page in the preferences as CacheData for a while, so that reopening the
 * home page skips the two home requests.
 */
class GHWLocalstorage private constructor() {

    private val KEY_HOME_PAGE = "home_page_cache"
    private val HOME_PAGE_CACHE_MS = 5 * 60 * 1000L
    private val gson = Gson()

    companion object {
        private val shared: GHWLocalstorage by lazy { GHWLocalstorage() }

        fun getInstance(): GHWLocalstorage = shared
    }

    fun saveHomePageCache(context: Context, homeModel: HomeModel?) {
        val model = homeModel ?: return
        val loaded = model.oneTS ?: model.twoTS ?: System.currentTimeMillis()
        val cache = CacheData(loaded + HOME_PAGE_CACHE_MS, gson.toJson(model))
        Constants.setPref(context, KEY_HOME_PAGE, gson.toJson(cache))
    }

    /**
     * The cached home page, or null when there is none, it expired, or only one half of it came in.
     */
    fun getHomePageCache(context: Context): HomeModel? {
        val json = Constants.getPref(context, KEY_HOME_PAGE) ?: return null
        val cache = gson.fromJson(json, CacheData::class.java)
        if (cache.expire < System.currentTimeMillis()) return null
        val model = gson.fromJson(cache.mainDataString, HomeModel::class.java)
        return if (model.oneTS != null && model.twoTS != null) model else null
    }

    fun clearHomePageCache(context: Context) {
        Constants.clearPref(context, KEY_HOME_PAGE)
    }
}
