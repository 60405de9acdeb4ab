/*
 * Decodes a response body only when its status marks success, and otherwise throws
 * CustomException. The body is read fully into a string once so it can be parsed twice: first as
 * CustomStatus, then again through the type's adapter.
 */
package com.dravaza.q_commerce_android.network.customGsonFactory

import com.google.gson.Gson
import com.google.gson.TypeAdapter

import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.ResponseBody

import retrofit2.Converter

class CustomGsonResponseBodyConverter<T>(private val gson: Gson, private val adapter: TypeAdapter<T>)
    : Converter<ResponseBody, T> {

    override fun convert(value: ResponseBody): T {
        val response = value.string()
        val status = gson.fromJson(response, CustomStatus::class.java)

        return if (status.isRequestError) {
            value.close()
            // isRequestError means code is null, so the code parsed here is always 0; reason falls
            // back to a fixed message.
            throw CustomException(
                    Integer.parseInt(status.code ?: "0"),
                    status.reason ?: "系統資料異常")
        } else {
            // Uses the charset from the Content-Type header, or UTF-8 when there is no header or
            // no charset parameter.
            val charset = value.contentType().let {
                if (it != null) it.charset(UTF_8) else UTF_8
            }
            val inputStream = ByteArrayInputStream(response.toByteArray())
            val reader = gson.newJsonReader(InputStreamReader(inputStream, charset!!))

            try {
                adapter.read(reader)
            } finally {
                // Closes the body even when the adapter throws while reading.
                value.close()
            }
        }
    }

    companion object {
        private val MEDIA_TYPE = "application/json; charset=UTF-8".toMediaTypeOrNull()
        private val UTF_8 = Charset.forName("UTF-8")
    }
}
