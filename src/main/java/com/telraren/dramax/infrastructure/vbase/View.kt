/*
 * Keeps two values per view in its tags: a click count that callers maintain, and the time of the
 * last accepted click. The click listeners here work from that time. setDebouncedClickListener
 * sends each click through dispatchDebouncedClick, which asks isRapidClick. Only an accepted click
 * moves the stored time, so any code that calls isRapidClick on a view shares that view's debounce
 * window.
 */
package com.telraren.dramax.infrastructure.vbase

import android.os.SystemClock
import android.view.View
import com.telraren.dramax.R

/**
 * Nothing in this file increments the count; callers must update it through setClickCount.
 */
fun View.getClickCount(): Int = readClickCountTag()

fun View.setClickCount(value: Int) {
    storeClickCount(value)
}

/**
 * Accessor to the raw click counter value stored within the tag slot.
 * Defaults to 0 when unset.
 */
private fun View.readClickCountTag(): Int = (getTag(R.id.generic_view_click_count) as? Int) ?: 0

/**
 * Reads the timestamp of the last accepted click from the view's tag storage.
 * Defaults to 0L when unset.
 */
private fun View.getClickTrigger(): Long = (getTag(R.id.generic_view_click_trigger) as? Long) ?: 0L

/**
 * Registers a click listener that can either fire immediately or apply the shared debounce guard.
 *
 * @param withCheckTerm When true (default) the click must pass [isRapidClick] before [block] executes.
 * When false the [block] executes immediately without throttling.
 * @param block Callback invoked with the clicked view when the click is accepted.
 */
fun View.setDebouncedClickListener(withCheckTerm: Boolean = true, block: (View) -> Unit) {
    // With the check off, clicks go straight to block, and the stored click time is never read or
    // written.
    if (!withCheckTerm) {
        setOnClickListener { it.dispatchClick(block) }
        return
    }
    setOnClickListener { it.dispatchDebouncedClick(block) }
}
/**
 * Takes a View-receiver lambda. Kotlin lets the (View) -> Unit block above be passed here, since
 * both function types take the view as their single input.
 */
fun View.dispatchClick(block: View.() -> Unit) {
    block(this)
}
fun View.dispatchDebouncedClick(block: View.() -> Unit) {
    // A rejected click is dropped outright, not queued or delayed.
    if (isRapidClick()) {
        return
    }
    block(this)
}

/**
 * Persists the counter as an [Int] inside the view's tag storage.
 */
private fun View.storeClickCount(value: Int) {
    setTag(R.id.generic_view_click_count, value)
}

/**
 * Persists the last accepted click timestamp inside the view's tag storage.
 */
private fun View.storeClickTrigger(value: Long) {
    // Stored in a view tag, so each view debounces on its own.
    setTag(R.id.generic_view_click_trigger, value)
}

/**
 * Minimum interval between two accepted clicks.
 */
private val CLICK_INTERVAL_MILLIS = 400L

/**
 * Tries to capture a click; returns `true` when it happens sooner than [CLICK_INTERVAL_MILLIS]
 * after the last accepted one and should be ignored.
 */
fun View.isRapidClick(): Boolean {
    // elapsedRealtime is monotonic, so wall-clock changes cannot skew the interval.
    val currentTimeMillis = SystemClock.elapsedRealtime()
    // The stored time defaults to 0, so on a device that has been up for more than 400 ms the
    // first click on a view is accepted.
    val diff = currentTimeMillis - getClickTrigger()
    // Only accepted clicks move the timestamp: accepted at 1000, 1300 is ignored (diff 300), 1400
    // is accepted (diff 400).
    return if (diff >= CLICK_INTERVAL_MILLIS) {
        storeClickTrigger(currentTimeMillis)
        false
    } else {
        true
    }
}
