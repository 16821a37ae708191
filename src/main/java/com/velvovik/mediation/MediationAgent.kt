/*
 * Base for won ads. Each agent reaches the app through its controller, which
 * BiddingController.requestAgent sets, and reports everything as strings in the controller's event
 * list. SDK work runs on the main thread through requestMainThread and destroyMainThread, with
 * exceptions during a load reported as failures. Banner agents add a pixel layout from the
 * manager's AdSize, and MediationAdapter checks once whether a network SDK class is present.
 */
package com.velvovik.mediation

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.velvovik.internal.bidding.BiddingController
import com.velvovik.sdk.base.CASHandler

/** A won ad; its controller keeps its events. */
abstract class MediationAgent(private val placement: String) {
    /** Reports the impression with its revenue, not when shown. */
    var isWaitForPayments = false
    internal var controller: BiddingController? = null

    fun getPlacementId() = placement

    /**
     * Throws before requestAgent sets the controller or after disposeAd clears it.
     */
    fun getContext() = controller!!.manager.context

    abstract fun requestAd()

    abstract fun onRequestMainThread()

    fun requestMainThread() = CASHandler.main {
        try {
            onRequestMainThread()
        } catch (e: Throwable) {
            // Any throw, such as one from getContext, is reported as a load failure with code 0.
            onAdFailedToLoad(e.toString(), 0)
        }
    }

    fun destroyMainThread(target: Any?) {
        if (target != null) CASHandler.main { onDestroyMainThread(target) }
    }

    open fun onDestroyMainThread(target: Any) = Unit

    open fun disposeAd() {
        // With no controller, all later events are dropped.
        controller = null
    }

    fun warning(message: String) = Log.w(placement, message)

    open fun onAdLoaded() = event("Loaded")

    fun onAdFailedToLoad(message: String, code: Int) = event("Failed to load: $message ($code)")

    fun onAdShown() {
        event("Shown")
        // Agents that wait for payments report the impression themselves, with its revenue.
        if (!isWaitForPayments) onAdImpression(0.0)
    }

    fun onAdImpression(revenue: Double) = event("Impression $revenue")

    fun event(name: String) {
        controller?.events?.add(name)
    }
}

abstract class MediationBannerAgent(placement: String) : MediationAgent(placement) {
    abstract fun getView(): View?

    fun getSize() = controller!!.manager.adSize!!

    /** The ad size, dp turned into pixels. */
    fun createAdaptiveLayout(): ViewGroup.LayoutParams {
        val density = getContext().resources.displayMetrics.density
        // Example: 320x50 at density 2.0 gives 640x100 pixels; fractions are truncated.
        return ViewGroup.LayoutParams((getSize().width * density).toInt(), (getSize().height * density).toInt())
    }

    override fun onDestroyMainThread(target: Any) {
        if (target is View) (target.parent as? ViewGroup)?.removeView(target)
    }
}

class MediationInfo(val identifier: String, val network: String)

interface MediationInitListener {
    fun onMediationInitialized(adapter: MediationAdapter)
}

/** Starts its network once, on the main thread. */
class MediationAdapter(val network: String, private val sdkClass: String) {
    var isInitialized = false
    var errorMessage: String? = null

    fun initialize(listener: MediationInitListener) = CASHandler.main {
        // Success and failure both stick: once either is set, the class is not looked up again,
        // yet the listener is still called on the bidding thread.
        if (!isInitialized && errorMessage == null) {
            try {
                Class.forName(sdkClass)
                isInitialized = true
            } catch (e: Throwable) {
                errorMessage = e.toString()
            }
        }
        CASHandler.post { listener.onMediationInitialized(this) }
    }
}
