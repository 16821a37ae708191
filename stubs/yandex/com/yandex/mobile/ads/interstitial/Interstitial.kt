// Stand-in for the Yandex Mobile Ads SDK's interstitial ad (see common/Common.kt).
package com.yandex.mobile.ads.interstitial

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.impressionOf
import com.yandex.mobile.ads.common.load
import com.yandex.mobile.ads.common.onMain

interface InterstitialAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdShown()
    fun onImpression(data: ImpressionData?)
    fun onAdDismissed()
}

open class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    private var impression: ImpressionData? = null
    protected var listener: InterstitialAdEventListener? = null

    fun setInterstitialAdEventListener(listener: InterstitialAdEventListener?) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) = load(adUnitId, request, { listener?.onAdFailedToLoad(it) }) {
        impression = impressionOf(request)
        listener?.onAdLoaded()
    }

    /**
     * Reports shown, impression and dismissal at once, unlike the Yandex SDK, which reports
     * dismissal only when the user closes the ad.
     */
    fun show(activity: Activity) = onMain {
        listener?.onAdShown()
        listener?.onImpression(impression)
        onShown()
        listener?.onAdDismissed()
    }

    protected open fun onShown() = Unit

    fun destroy() {
        listener = null
    }
}
