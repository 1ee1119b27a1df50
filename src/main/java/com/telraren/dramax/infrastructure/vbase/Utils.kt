/*
 * Stateless helpers for hashing, directories, strings, time, the soft keyboard and the user agent,
 * sharing no state between calls.
 */
package com.telraren.dramax.infrastructure.vbase

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.io.File
import java.security.MessageDigest

object Utils {

    /**
     * Gives two lowercase hex digits per byte, with negative bytes read as unsigned: bytes 0x0A
     * and -1 give "0aff", and a 20-byte sha1 digest gives 40 characters.
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    fun sha1(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(bytes)

    fun createDirIfAbsent(dir: File) {
        if (!dir.isDirectory) {
            dir.mkdirs()
        }
    }

    /**
     * Joins the non-empty parts with a space, e.g. a brand and a model.
     */
    fun concat(vararg parts: String?): String = parts.filter { !it.isNullOrEmpty() }.joinToString(" ")

    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    /**
     * Integer division truncates, so 1999 ms gives 1 second.
     */
    fun currentTimeSeconds(): Long = currentTimeMillis() / 1000

    /**
     * In seconds, the unit the server's relative expiry times use.
     */
    fun currentTime(): Long = currentTimeSeconds()

    fun toNonEmptyString(value: String?): String = value ?: ""

    fun safeString(value: String?): String = toNonEmptyString(value)

    @JvmStatic
    fun hideKeyboard(activity: Activity?, view: View?) {
        // An explicit view wins over the activity's focused view; with neither, nothing happens.
        val target = view ?: activity?.currentFocus ?: return
        val imm = target.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(target.windowToken, 0)
    }

    @JvmStatic
    fun showKeyboard(view: View) {
        // The input method serves the focused view, so focus is taken before asking it to show the
        // keyboard.
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Adds the app's own agent after the WebView's, once.
     */
    fun appendUserAgent(current: String?, custom: String): String {
        if (current.isNullOrEmpty()) return custom
        // A plain substring check stops repeated calls from appending twice: "A" with "B" gives "A
        // B", and "A B" with "B" stays "A B".
        return if (current.contains(custom)) current else "$current $custom"
    }
}
