/*
 * Turns a request object into a JSON body. The Gson adapter writes the value through a JsonWriter
 * into an in-memory okio buffer as UTF-8, and the buffer's bytes become a RequestBody tagged as
 * JSON.
 */
package com.dravaza.q_commerce_android.network.customGsonFactory

import com.google.gson.Gson
import com.google.gson.TypeAdapter

import java.io.OutputStreamWriter
import java.nio.charset.Charset

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.Buffer

import retrofit2.Converter

/**
 * Writes a request body as JSON with the Gson adapter for its type.
 */
class CustomGsonRequestBodyConverter<T>(private val gson: Gson, private val adapter: TypeAdapter<T>)
    : Converter<T, RequestBody> {

    override fun convert(value: T): RequestBody {
        val buffer = Buffer()
        val writer = gson.newJsonWriter(OutputStreamWriter(buffer.outputStream(), UTF_8))
        adapter.write(writer, value)
        // Closing flushes the writer, so every written byte is in the buffer before it is read.
        writer.close()
        return buffer.readByteArray().toRequestBody(MEDIA_TYPE)
    }

    companion object {
        private val MEDIA_TYPE = "application/json; charset=UTF-8".toMediaTypeOrNull()
        private val UTF_8 = Charset.forName("UTF-8")
    }
}
