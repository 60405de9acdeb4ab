// Stands in for the shop's API server (ApiService.DOMAIN, the session refresh of
// QCommerceRequestManager, the remote-config values of Firebase Remote Config) and the sample API
// (ApiService.SAMPLE_DOMAIN): an HTTP server on 127.0.0.1 in this process, its state in memory,
// seeded from stubs/server/data.json. The system property qcommerce.api.base points the app at it.
package com.dravaza.q_commerce_android.stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class ApiServer(dataFile: File = File("stubs/server/data.json"), port: Int = 0) {
    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val shop = Shop(dataFile.readText()) { "${baseUrl}images/$it.png" }
    private val holds = ConcurrentHashMap<String, CountDownLatch>()

    /** The server's address, ending in "/"; the app's paths are relative to it. */
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { handle(it) }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    /** Points the app's base URLs (RequestManager) at this server. */
    fun pointApp() = apply { System.setProperty(BASE_PROPERTY, baseUrl) }

    /** The last verification code sent to the mobile. */
    fun lastCode(mobile: String): String? = synchronized(shop) { shop.codes[mobile]?.first }

    /** Signs the member in as ocaLogin would; returns the login data (qc-Auth, cookie, access_token …). */
    fun signIn(mobile: String): Map<String, Any> = synchronized(shop) { shop.openFor(mobile) }

    /** Expires every session's cookie: the next call answers "440" until Api-refreshSession. */
    fun expireCookies() = synchronized(shop) { shop.sessions.forEach { it.cookieExpired = true } }

    /** A slow server: requests to the path (relative to baseUrl) are answered once the latch is counted down. */
    fun hold(path: String) = CountDownLatch(1).also { holds[path] = it }

    fun setRemoteConfig(key: String, value: String) = synchronized(shop) { shop.remoteOverrides[key] = value }

    /** What logjsprec and notify/regist received. */
    val jspLogs: List<JsonObject> get() = synchronized(shop) { shop.jspLogs.toList() }
    val notifyRegistrations: List<JsonObject> get() = synchronized(shop) { shop.notifyRegistrations.toList() }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.removePrefix("/")
            holds[path]?.await(10, TimeUnit.SECONDS)
            if (path.startsWith("images/")) {
                val name = path.removePrefix("images/").removeSuffix(".png")
                if (name in shop.imageNames) return send(ex, 200, png(name.hashCode() and 0xFFFFFF), "image/png")
            }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, "UTF-8") }
                k to v
            }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            val req = Req(path, query, body) { ex.requestHeaders.getFirst(it) ?: "" }
            val answer = synchronized(shop) { shop.answer(req) }
            if (answer == null) send(ex, 404, gson.toJson(mapOf("code" to "404", "reason" to "No route $path")))
            else send(ex, 200, gson.toJson(answer))
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, gson.toJson(mapOf("code" to "500", "reason" to e.toString())))
        }
    }

    private fun send(ex: HttpExchange, status: Int, text: String) = send(ex, status, text.toByteArray(), "application/json; charset=UTF-8")
    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val BASE_PROPERTY = "qcommerce.api.base"

        /** A plain 32x32 PNG of one colour, written by hand (signature, IHDR, IDAT, IEND). */
        fun png(rgb: Int, size: Int = 32): ByteArray {
            val raw = ByteArrayOutputStream()
            repeat(size) {
                raw.write(0)
                repeat(size) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) }
            }
            val pixels = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }
            val out = ByteArrayOutputStream()
            val data = DataOutputStream(out)
            data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            fun chunk(type: String, content: ByteArray) {
                val typed = type.toByteArray() + content
                data.writeInt(content.size)
                data.write(typed)
                data.writeInt(CRC32().apply { update(typed) }.value.toInt())
            }
            val header = ByteArrayOutputStream().also { DataOutputStream(it).run { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) } }
            chunk("IHDR", header.toByteArray())
            chunk("IDAT", pixels.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}

/** Runs the server alone: `main [port]` prints its base URL and serves until stopped. */
fun main(args: Array<String>) {
    val server = ApiServer(port = args.firstOrNull()?.toInt() ?: 0).start()
    println("API server stand-in at ${server.baseUrl} (for the app: -D${ApiServer.BASE_PROPERTY}=${server.baseUrl})")
}
