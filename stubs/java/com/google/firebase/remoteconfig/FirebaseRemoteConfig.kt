/*
 * Stand-in for Firebase Remote Config (not served; its backend can't be reached): fetch reads the
 * config values from the API server stand-in's "remote-config" route at the base URL that the
 * system property qcommerce.api.base sets, activate makes the fetched values active, and a fetch
 * that finds keys changed since the previous fetch tells each update listener which keys changed.
 */
package com.google.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60L

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance

class ConfigUpdate(val updatedKeys: Set<String>)

interface ConfigUpdateListener {
    fun onUpdate(configUpdate: ConfigUpdate)

    fun onError(error: FirebaseRemoteConfigException)
}

interface ConfigUpdateListenerRegistration {
    fun remove()
}

class FirebaseRemoteConfigException(message: String, val code: Code, cause: Throwable? = null) :
    Exception(message, cause) {
    /**
     * This enum has only two of the codes that Firebase's FirebaseRemoteConfigException.Code
     * defines.
     */
    enum class Code { UNKNOWN, CONFIG_UPDATE_UNAVAILABLE }
}

class FirebaseRemoteConfig private constructor() {
    /**
     * Settings passed to setConfigSettingsAsync are kept but never read, so fetch downloads on
     * every call. Firebase instead returns cached values while the last fetch is younger than
     * minimumFetchIntervalInSeconds.
     */
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var fetched: Map<String, String>? = null
    private var active = mapOf<String, String>()
    private val listeners = CopyOnWriteArrayList<ConfigUpdateListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun fetch(): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        thread(name = "remote-config-fetch") {
            try {
                val values = download()
                val changed = synchronized(this) {
                    val before = fetched
                    fetched = values
                    before?.let { (values.keys + it.keys).filter { key -> values[key] != it[key] }.toSet() } ?: emptySet()
                }
                // Listeners hear of changes only through fetch, and the first fetch reports none.
                // Firebase instead delivers real-time updates over its own connection, without the
                // app calling fetch.
                if (changed.isNotEmpty()) {
                    mainHandler.post { listeners.forEach { it.onUpdate(ConfigUpdate(changed)) } }
                }
                source.setResult(null)
            } catch (e: Exception) {
                val error = FirebaseRemoteConfigException("fetch failed", FirebaseRemoteConfigException.Code.UNKNOWN, e)
                mainHandler.post { listeners.forEach { it.onError(error) } }
                source.setException(error)
            }
        }
        return source.task
    }

    fun activate(): Task<Boolean> = synchronized(this) {
        val changed = fetched != null && fetched != active
        active = fetched ?: active
        Tasks.forResult(changed)
    }

    fun fetchAndActivate(): Task<Boolean> = fetch().onSuccessTask { activate() }

    fun getString(key: String): String = synchronized(this) { active[key] ?: "" }

    fun addOnConfigUpdateListener(listener: ConfigUpdateListener): ConfigUpdateListenerRegistration {
        listeners.add(listener)
        return object : ConfigUpdateListenerRegistration {
            override fun remove() {
                listeners.remove(listener)
            }
        }
    }

    private fun download(): Map<String, String> {
        val base = System.getProperty("qcommerce.api.base") ?: throw IllegalStateException("no config server set")
        val request = Request.Builder().url(base + "remote-config").build()
        OkHttpClient().newCall(request).execute().use { response ->
            val body = JsonParser.parseString(response.body!!.string()).asJsonObject
            if (body.get("code")?.asString != "200") throw IllegalStateException("config server answered $body")
            return body.getAsJsonObject("data").entrySet().associate { it.key to it.value.asString }
        }
    }

    companion object {
        internal val instance by lazy { FirebaseRemoteConfig() }
    }
}
