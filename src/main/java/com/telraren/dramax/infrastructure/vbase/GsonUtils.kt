/*
 * Serializes and parses JSON through one lazily built Gson that every call shares. The extension
 * form and the plain form of each function run the same code, so they behave alike.
 */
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

fun Any?.toJson(): String {
    return getGson().toJson(this)
}

/**
 * Without the JvmName, this function and the Any? extension would both compile to a static
 * toJson(Object) and clash, so Java callers use toJsonOf.
 */
@JvmName("toJsonOf")
fun toJson(value: Any?): String = value.toJson()

/**
 * This has the same clash: the extension and the two-argument fromJson share a JVM signature, so
 * Java sees this one as fromJsonOf.
 */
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
