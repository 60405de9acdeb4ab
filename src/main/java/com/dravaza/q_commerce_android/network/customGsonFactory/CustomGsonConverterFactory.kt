/*
 * Supplies Retrofit with Gson-based converters for each request and response type. Both methods
 * look up a TypeAdapter for the requested type from the one Gson held by the factory and wrap it
 * in a converter. The response converter checks the body's status before decoding it with that
 * adapter. Instances come only from create, which uses a new default Gson when none is given.
 */
package com.dravaza.q_commerce_android.network.customGsonFactory

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import okhttp3.RequestBody

import retrofit2.Converter
import retrofit2.Retrofit

class CustomGsonConverterFactory private constructor(private val gson: Gson?) : Converter.Factory() {

    init {
        if (gson == null) throw NullPointerException("gson == null")
    }

    override fun responseBodyConverter(type: Type?, annotations: Array<Annotation>?, retrofit: Retrofit?)
            : CustomGsonResponseBodyConverter<*> {
        // A null type from Retrofit throws here through the !! operator; the adapter is cast to a
        // star type because the converter's T is not known at this point.
        val adapter = gson!!.getAdapter(TypeToken.get(type!!))
        return CustomGsonResponseBodyConverter(gson, adapter as TypeAdapter<*>)
    }

    override fun requestBodyConverter(type: Type?, parameterAnnotations: Array<Annotation>?,
                                      methodAnnotations: Array<Annotation>?,
                                      retrofit: Retrofit?
    ): Converter<*, RequestBody> {
        val adapter = gson!!.getAdapter(TypeToken.get(type!!))
        // Request and response converters share the same Gson, so both directions use one
        // configuration.
        return CustomGsonRequestBodyConverter(gson, adapter as TypeAdapter<*>)
    }

    companion object {
        /**
         * Create an instance using a default [Gson] instance for conversion.
         */
        @JvmOverloads
        fun create(gson: Gson = Gson()): CustomGsonConverterFactory {
            return CustomGsonConverterFactory(gson)
        }
    }
}
