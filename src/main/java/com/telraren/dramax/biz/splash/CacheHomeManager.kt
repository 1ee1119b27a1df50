/*
 * Downloads cover images into PNG files in the app cache directory and records each saved file
 * with its source URL in an in-memory list. syncCoverToFlutter hands that list over as a map under
 * the "cover" key. Whenever the list is non-empty, it also writes the map to MMKV as JSON, so a
 * later call with an empty list returns the last persisted map instead. After destroy, new entries
 * are dropped and the list stays empty.
 */
package com.telraren.dramax.biz.splash

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.fromJson
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.log.AppLog
import com.tencent.mmkv.MMKV
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import okhttp3.Request

object CacheHomeManager {
    val instance get() = this


    /**
     * Copy-on-write list: iterating it, as JSON serialization does, walks a snapshot even if
     * entries are added at the same time.
     */
    private val covers = CopyOnWriteArrayList<CoverCache>()
    private val jobs = ArrayList<Job>()
    /**
     * Once destroy sets this, addCoverInfo ignores every later entry; nothing here resets it.
     */
    private var isDestroyed = false

    private fun addCoverInfo(cache: CoverCache) {
        if (isDestroyed) return
        AppLog.instance.debug("CacheHomeManager", "add cover info $cache")
        covers.add(cache)
    }

    @Suppress("unused")
    fun destroy() {
        // Set before clearing, so addCoverInfo rejects any entry that arrives after the list is
        // emptied.
        isDestroyed = true
        covers.clear()
        for (j in jobs) {
            j.cancel()
        }
        AppLog.instance.debug("CacheHomeManager", "destroyed")
    }

    /**
     * execute() blocks the calling thread until the response arrives. Any exception is logged, and
     * no entry is added to the list.
     */
    private fun downloadCover(url: String) {
        try {
            val request = Request.Builder().url(url).build()
            val body = VNetClient.instance.getRetrofitHelper().client.newCall(request).execute().body
            val bitmap = body.use { BitmapFactory.decodeStream(it?.byteStream()) }
            val filePath: String =
                AppContext.requireApplication().cacheDir.path + File.separator + "CacheCover_" + url.hashCode() + ".png"
            val file = File(filePath)
            val out = FileOutputStream(file)
            out.use {
                // PNG is lossless, so the quality value 85 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, out)
                out.flush()
            }
            // Recorded only after the file has been fully written and closed.
            addCoverInfo(CoverCache(file.path, url))
            AppLog.instance.info(
                "CacheHomeManager",
                "save bitmap success location [$url] path [${file.path}] "
            )
        } catch (e: Exception) {
            AppLog.instance.error("CacheHomeManager", "download exception", e)
        }
    }

    // Returns the in-memory covers (persisting them), or else the last persisted ones.
    fun syncCoverToFlutter(): java.util.HashMap<String, Any?> {
        return if (covers.isNotEmpty()) {
            val info = HashMap<String, Any?>()
            info["cover"] = covers
            val store = MMKV.defaultMMKV()
            // Written under the same key the else branch reads, so the fallback always returns the
            // map from the last non-empty sync.
            store.putString("key_cache_home_cover", toJson(info))
            AppLog.instance.debug("CacheHomeManager", "native sync cache image to flutter $info")
            return info
        } else {
            val store = MMKV.defaultMMKV()
            val jsonStr = store.getString("key_cache_home_cover", "")
            if (!jsonStr.isNullOrEmpty()) {
                try {
                    // Decoded only as a raw HashMap, so nothing here checks that the entries match
                    // CoverCache.
                    val info = fromJson(jsonStr, HashMap::class.java)
                    AppLog.instance.debug(
                        "CacheHomeManager",
                        "native sync cache image to flutter $info"
                    )
                    return info as HashMap<String, Any?>
                } catch (exception: Exception) {
                    // Stored JSON that can't be parsed yields an empty map instead of an error.
                    java.util.HashMap<String, Any?>()
                }
            } else {
                java.util.HashMap<String, Any?>()
            }
        }
    }
}
