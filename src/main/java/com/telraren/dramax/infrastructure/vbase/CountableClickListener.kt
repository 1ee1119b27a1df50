/*
 * Calls onCountReached once a view gets requiredClickCount clicks, each within 300 ms of the last.
 * The count is stored on the view itself, and handler and onCountReached must be set before the
 * first click.
 */
package com.telraren.dramax.infrastructure.vbase

import android.os.Handler
import android.view.View

class CountableClickListener : View.OnClickListener {
    lateinit var onCountReached: (View) -> Unit
    lateinit var handler: Handler
    var requiredClickCount = 0

    override fun onClick(v: View) {
        handler.removeCallbacksAndMessages(null)

        v.setClickCount(v.getClickCount() + 1)

        if (v.getClickCount() == requiredClickCount) {
            v.setClickCount(0)
            onCountReached(v)
        } else {
            // Reset the counter if the next click does not arrive in time
            handler.postDelayed({ v.setClickCount(0) }, 300)
        }
    }
}
