/*
 * Holds process-wide settings and adapters: one Yandex adapter, detected by its banner class, and
 * an offline check that parks a task until a network returns.
 */
package com.velvovik.internal.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.velvovik.mediation.MediationAdapter
import com.velvovik.sdk.base.CASHandler

class AdapterManager(private vararg val adapters: MediationAdapter) {
    /**
     * Returns the first adapter whose network name matches exactly, or null.
     */
    fun findAdapter(network: String) = adapters.find { it.network == network }
}

object ServiceLocator {
    var verboseLog = false
    var context: Context? = null
    val adapters = AdapterManager(MediationAdapter("Yandex", "com.yandex.mobile.ads.banner.BannerAdView"))

    /** Offline, the task is posted again when a network comes. */
    fun shouldPostpone(task: Runnable): Boolean {
        val manager = context?.getSystemService(ConnectivityManager::class.java) ?: return false
        if (manager.activeNetworkInfo?.isConnected == true) return false
        // Each offline call registers one callback. The callback removes itself on the first
        // available network and reposts the task on the bidding thread.
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                manager.unregisterNetworkCallback(this)
                CASHandler.post(task)
            }
        })
        return true
    }
}
