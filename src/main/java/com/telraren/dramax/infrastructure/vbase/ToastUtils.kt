/*
 * Shows Android toasts from any thread by launching each one in a new coroutine on
 * Dispatchers.Main, using the context from AppContext.requireContext(). makeToast applies the
 * app's own styling and position. The show*Toast methods display the platform's default toast with
 * a short or long duration. Every method returns at once, before the toast appears.
 */
package com.telraren.dramax.infrastructure.vbase

import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import com.telraren.dramax.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ToastUtils {
    /**
     * Returns the object itself, so instance.makeToast(...) and makeToast(...) reach the same
     * code.
     */
    val instance get() = this


    /**
     * The string is resolved on the calling thread, before makeToast switches to the main thread.
     */
    fun makeToastFromResource(@StringRes stringResId: Int) {
        val context = AppContext.requireContext()
        val message = context.getString(stringResId)
        makeToast(message)
    }

    /**
     * A unified toast of the application.
     */
    fun makeToast(message: String) {
        // Each call builds a fresh scope that is not tied to any lifecycle, and the launch is not
        // awaited.
        CoroutineScope(Dispatchers.Main).launch {
            val context = AppContext.requireContext()
            val resources = context.resources

            val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
            // Lifts the toast above its default bottom position by adding the toast_margin_offset
            // dimension to the existing yOffset.
            toast.setGravity(
                Gravity.BOTTOM,
                0,
                toast.yOffset + resources.getDimensionPixelOffset(R.dimen.toast_margin_offset)
            )

            toast.setMargin(0f, 0f)

            // When the toast has no view, only the gravity and margin settings take effect.
            toast.view?.let { view ->
                view.background = resources.getDrawable(R.drawable.toast_background, null)
                view.findViewById<TextView>(android.R.id.message)?.apply {
                    setTextColor(
                        resources.getColor(
                            R.color.background, null
                        )
                    )
                    // COMPLEX_UNIT_PX is used because getDimension already returns pixels, so an
                    // SP unit would scale the size twice.
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, resources.getDimension(
                            R.dimen.toast_message_size
                        )
                    )
                    // A zero radius turns off the text shadow.
                    setShadowLayer(0f, 0f, 0f, resources.getColor(R.color.background, null))
                    // Long messages are cut to one line that ends with an ellipsis.
                    ellipsize = TextUtils.TruncateAt.END
                    maxLines = 1
                    (layoutParams as ViewGroup.MarginLayoutParams).let { margin ->
                        margin.topMargin = 0
                        margin.bottomMargin = 0
                        // The margins are assigned back through layoutParams so the view picks up
                        // the changed vertical margins.
                        layoutParams = margin
                    }
                }
            }

            toast.show()
        }
    }


    /**
     * These variants skip makeToast's styling and show the platform's default toast.
     */
    fun showShortToast(text: String) {
        CoroutineScope(Dispatchers.Main).launch {
            val context = AppContext.requireContext()
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }

    fun showLongToast(text: String) {
        CoroutineScope(Dispatchers.Main).launch {
            val context = AppContext.requireContext()
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }

    fun showLongToast(@StringRes messageRes: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            val context = AppContext.requireContext()
            // Toast.makeText resolves the string resource itself, inside the coroutine.
            Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show()
        }
    }


    fun showShortToast(@StringRes messageRes: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            val context = AppContext.requireContext()
            Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show()
        }
    }

}
