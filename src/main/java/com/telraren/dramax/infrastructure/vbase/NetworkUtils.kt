/*
 * Reports whether the active network claims the internet capability; a missing
 * ConnectivityManager, no active network or no capabilities each give false.
 */
package com.telraren.dramax.infrastructure.vbase

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {

    fun isConnected(): Boolean {
        val manager = AppContext.requireContext().getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
