package com.telraren.dramax.infrastructure.vbase

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * A single Gson is created on first use and then shared. Kotlin's lazy initializes it synchronized
 * by default.
 */
private val gsonLazy = lazy {
    createGson()
}

private fun createGson(): Gson = Gson()

private fun getGson(): Gson {
    return gsonLazy.value
}

fun Any?.toJson2(): String {
    return getGson().toJson(this)
}

fun Any?.toJson(): String = toJson2()

@JvmName("toJson2Of")
fun toJson2(value: Any?): String = value.toJson2()

@JvmName("fromJsonOf")
fun <T> String?.fromJson(type: Class<T>): T? = fromJson(this, type)

/**
 * Returns null for null or empty input, on JsonSyntaxException and on NoClassDefFoundError. Any
 * other exception propagates.
 */
fun <T> fromJson(json: String?, type: Class<T>): T? {
    if (json.isNullOrEmpty()) {
        return null
    }
    try {
        return getGson().fromJson(json, type)
    } catch (e: JsonSyntaxException) {
        Log.e("GsonUtils", e.message, e)
    } catch (e: NoClassDefFoundError) {
        Log.e("GsonUtils", e.message, e)
    }
    return null
}
